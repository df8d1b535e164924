/*
 * Stand-in for the device maker's framework interface com.htc.protection.api.ProInterface, which
 * is not available on this host: the handle ProEngine.load would return. Since load() refuses
 * here, nothing implements it.
 */
package com.htc.protection.api;

public interface ProInterface
{
    void open() throws Exception;

    void check() throws Exception;
}
