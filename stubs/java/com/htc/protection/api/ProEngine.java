/*
 * Stand-in for the device maker's framework class com.htc.protection.api.ProEngine (its licence /
 * device check), which is not available on this host. This host is no device of that maker, so
 * load() refuses by throwing; unload() has nothing to release.
 */
package com.htc.protection.api;

import android.content.Context;

public class ProEngine
{
    public static Object load(Context context, String message) throws Exception
    {
        throw new Exception("protection engine refused: not a device of the required maker (" + message + ")");
    }

    public static void unload() throws Exception
    {
    }
}
