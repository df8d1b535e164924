/*
 * Checks the input type screen in two ways. A spinner choice sets the result field's input type,
 * and the keyboard bound to that field takes the matching mode. A hex value typed into a field is
 * applied when the result field takes focus; an invalid value leaves the last type in place and
 * shows an error.
 */
package com.htc.android.htcime.tools;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTypeTestTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void chosenInputTypeGoesToTheResultFieldAndTheKeyboard()
    {
        InputTypeTest screen = Robolectric.buildActivity(InputTypeTest.class).setup().get();
        EditText result = (EditText) screen.findViewById(R.id.itt_result);
        ((Spinner) screen.findViewById(R.id.itt_spinner)).setSelection(6);   // "Phone"
        ImeHost.idle();
        assertEquals(InputType.TYPE_CLASS_PHONE, result.getInputType());

        host = new ImeHost(result).start(result.getInputType());
        // The service maps the phone class to its own input method type 10.
        assertEquals(10, host.service.getShareData().mInputMethodType);
    }

    @Test
    public void typedHexTakesEffectWhenTheResultFieldGetsFocus()
    {
        InputTypeTest screen = Robolectric.buildActivity(InputTypeTest.class).setup().get();
        EditText type = (EditText) screen.findViewById(R.id.itt_input_type);
        EditText result = (EditText) screen.findViewById(R.id.itt_result);
        type.requestFocus();
        type.append("21");
        result.requestFocus();
        // The typed text is read as hexadecimal, so 21 gives 0x21, which is 33 in decimal.
        assertEquals(0x21, result.getInputType());

        type.requestFocus();
        type.append("zz");
        result.requestFocus();
        // The invalid text leaves the type that was applied before.
        assertEquals(0x21, result.getInputType());
        assertEquals("Invalid inputType: 0xzz", ((TextView) screen.findViewById(R.id.itt_error_label)).getText().toString());
    }
}
