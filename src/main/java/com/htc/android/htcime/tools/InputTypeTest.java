/*
 * An activity for trying input types on a text field: the user either types a hexadecimal value
 * into one field or picks a named entry from a spinner, and the parsed number is applied as the
 * input type of a second field. Picking a spinner entry writes "0x" plus the matching value into
 * the entry field and applies it at once. Focusing the entry field resets it to the bare prefix,
 * and focusing the result field parses and applies whatever was typed. The two fields, the error
 * label, the prefix and the value array are shared state between the listener callbacks.
 */
package com.htc.android.htcime.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.htc.android.htcime.R;

/** 
 * A test app for testing various inputType.
 * Developer can input the inputType with hex format. There is a default inputType: 0x1 for reference.
 */
public class InputTypeTest extends Activity implements View.OnFocusChangeListener {
    private final String TAG = "InputTypeTest";
    private final boolean DEBUG = false;
    
    EditText  inputTypeField = null;
    EditText  resultField = null;
    TextView  errorLabel = null;

    /**
     * Written into the entry field on focus and spinner selection, and stripped again before
     * parsing.
     */
    String prefix = "0x";
    /**
     * Matched to the spinner entries by position, so pos indexes it directly; each entry is
     * appended after the prefix and is expected to hold only hex digits.
     */
    String [] inputTypeValue = null;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.input_type_test);

        inputTypeValue = getResources().getStringArray(R.array.input_type_value);
        inputTypeField = (EditText)findViewById(R.id.itt_input_type);
        resultField = (EditText)findViewById(R.id.itt_result);
        errorLabel = (TextView)findViewById(R.id.itt_error_label);

        // Set default inputType
        resultField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputTypeField.setOnFocusChangeListener(this);
        resultField.setOnFocusChangeListener(this);
        
        Spinner spinner = (Spinner) findViewById(R.id.itt_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.input_type_name, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
    }

    /**
     * The CALL key closes the activity and returns false, MENU and SEARCH are consumed with true,
     * and every other key gets the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;

        if(keyCode == KeyEvent.KEYCODE_CALL) {
            finish();
            ret = false;
        }
        else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
            // Do Nothing
        }
        else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if(v == inputTypeField) {
            // Gaining focus discards any typed text, leaving only "0x" with the cursor after it,
            // and clears an earlier error; losing focus does nothing.
            if(hasFocus) {
                inputTypeField.setText(prefix);
                inputTypeField.setSelection(prefix.length());
                errorLabel.setText("");
            }
        }
        else if(v == resultField) {
            if(hasFocus) {
                // Applying on focus makes the typed value take effect before the user starts
                // typing in the result field.
                setInputType();
            }
        }
    }
    
    /**
     * Lowercases only for the prefix check, so "0X21" loses its prefix and parses as 0x21, which
     * is 33. Empty digits, non-hex text or values above 0x7FFFFFFF such as "0x80000000" make
     * parseInt throw; the label then shows the original text and the result field keeps its
     * previous type. A later valid parse does not clear the label, since only refocusing the entry
     * field does.
     */
    void setInputType() {
        if(inputTypeField != null && inputTypeField.getText() != null) {
            String origInputType = null;
            try {
                origInputType = inputTypeField.getText().toString();

                String inputType = origInputType;
                if(inputType.toLowerCase().indexOf(prefix) == 0) {
                    inputType = inputType.substring(prefix.length());
                }

                resultField.setInputType(Integer.parseInt(inputType, 16));
            }
            catch(Exception e) {
                errorLabel.setText("Invalid inputType: " + origInputType);
            }
        }
    }

    class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String selectedInputType = prefix;
            // An out-of-range pos leaves just "0x", which parses to an empty string and so shows
            // an error.
            if(pos >= 0 && pos < inputTypeValue.length) {
                selectedInputType += inputTypeValue[pos];
            }
            inputTypeField.setText(selectedInputType);
            inputTypeField.setSelection(selectedInputType.length());
            // Applies immediately, because selecting an item does not move focus to the result
            // field.
            setInputType();
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
}
