package com.htc.android.htcime;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.inputmethodservice.InputMethodService;
import android.widget.EditText;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;
import com.htc.android.htcime.ui.CandidateView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test host: does the system's part for the input method and nothing more. It creates the service, hands it an
 * edit field's InputConnection and EditorInfo, shows the input view and touches keys at their centres.
 */
public class ImeHost
{
    public final HTCIMEService service;
    public final EditText field;
    public EditorInfo editorInfo;
    public View inputView;
    private final ServiceController<HTCIMEService> controller;
    private boolean windowToken;
    private int selStart, selEnd, candStart = -1, candEnd = -1;
    private static ImeHost live;

    public ImeHost()
    {
        this(screenField());
    }

    /** An edit field on an activity's screen, focused, so that the key events it is sent reach it. */
    private static EditText screenField()
    {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        EditText f = new EditText(c.get());
        c.get().setContentView(f);
        f.requestFocus();
        // Key events from the input method reach only a window that has the focus.
        c.windowFocusChanged(true);
        return f;
    }

    /** A host for a given edit field, e.g. one on an activity's screen. */
    public ImeHost(EditText field)
    {
        // One input method runs at a time: the system ends the one before (e.g. the last test's,
        // whose receivers went with that test's context, so what it can't unregister is let go).
        if (live != null)
        {
            try
            {
                live.destroy();
            }
            catch (RuntimeException e)
            {
                live = null;
            }
        }
        live = this;
        controller = Robolectric.buildService(HTCIMEService.class).create();
        service = controller.get();
        this.field = field;
    }

    /**
     * Ends the service as the system does when another input method takes over (onDestroy). The
     * next test's service runs in the same process, whose static state must find it ended.
     */
    public void destroy()
    {
        live = null;
        controller.destroy();
    }

    /** Starts input in the field with the given input type and shows the input view. */
    public ImeHost start(int inputType)
    {
        field.setText("");
        field.setInputType(inputType);
        editorInfo = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(editorInfo);
        editorInfo.inputType = inputType;
        try
        {
            Method m = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
            m.setAccessible(true);
            m.invoke(service, ic, editorInfo, false);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
        showInputView();
        selStart = editorInfo.initialSelStart;
        selEnd = editorInfo.initialSelEnd;
        candStart = -1;
        candEnd = -1;
        return this;
    }

    public ImeHost start()
    {
        return start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
    }

    /** What the system does when the input view is (re)shown: create it, start it, lay it out. */
    public void showInputView()
    {
        Configuration c = service.getResources().getConfiguration();
        if (c.keyboard == Configuration.KEYBOARD_QWERTY && c.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
        {
            // A hardware keyboard is out: the system shows the window (InputMethodService.showWindow asks whether the
            // input view is shown, creates the input view, none here, and the candidates view, starts the input view).
            giveToken();
            service.showWindow(true);
            inputView = null;
            idle();
            return;
        }
        inputView = service.onCreateInputView();
        service.setInputView(inputView);
        service.onStartInputView(editorInfo, false);
        layout();
    }

    /**
     * Shows the input method's window as the system does (it gives the window a token first), so that the input
     * view is in a visible window and the popups anchored on it (bubbles, tips) can show.
     */
    public void showWindow()
    {
        android.app.Dialog w = service.getWindow();
        if (w.isShowing())
            return;
        giveToken();
        w.show();
        idle();
    }

    /** The token the system gives the input method's window before it can be shown. */
    private void giveToken()
    {
        if (!windowToken)
        {
            android.app.Dialog w = service.getWindow();
            try
            {
                Method m = w.getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
                m.setAccessible(true);
                m.invoke(w, new android.os.Binder());
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException(e);
            }
            windowToken = true;
        }
    }

    /** A key pressed and let go on the hardware keyboard: the system hands it to the input method, what it leaves goes to the field. */
    public void hardKey(int keyCode)
    {
        long t = SystemClock.uptimeMillis();
        android.view.KeyEvent down = new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, keyCode, 0);
        for (android.view.KeyEvent e : new android.view.KeyEvent[] {down, android.view.KeyEvent.changeAction(down, android.view.KeyEvent.ACTION_UP)})
        {
            if (!e.dispatch(service, null, null))
                field.dispatchKeyEvent(e);
            idle();
        }
    }

    /** Turns the device, as the system does: a new configuration, then the input view is rebuilt. */
    public void rotate(int orientation)
    {
        RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        showInputView();
    }

    public void layout()
    {
        int w = service.getResources().getDisplayMetrics().widthPixels;
        int h = service.getResources().getDisplayMetrics().heightPixels;
        View v = inputView;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        idle();
    }

    public static void idle()
    {
        ShadowLooper.idleMainLooper();
    }

    /** The keyboard view on screen now. */
    public KeyboardView keyboardView()
    {
        return (KeyboardView) service.getShareData().mCurrSIP;
    }

    /** The key on the current keyboard whose label (or first code) is the given text. */
    public Keyboard.Key key(String label)
    {
        for (Keyboard.Key k : keyboardView().getKeyboard().getKeys())
        {
            if (k.label != null && k.label.toString().equalsIgnoreCase(label)
                    || label.length() == 1 && k.codes != null && k.codes.length > 0 && k.codes[0] == label.charAt(0))
            {
                return k;
            }
        }
        throw new AssertionError("no key " + label);
    }

    public Keyboard.Key keyCode(int code)
    {
        for (Keyboard.Key k : keyboardView().getKeyboard().getKeys())
        {
            if (k.codes != null && k.codes.length > 0 && k.codes[0] == code)
            {
                return k;
            }
        }
        throw new AssertionError("no key with code " + code);
    }

    /** A short touch at the key's centre. */
    public void tap(Keyboard.Key k)
    {
        touch(keyboardView(), k.x + k.width / 2, k.y + k.height / 2, 50);
        reportSelection();
    }

    /** A touch held for the given milliseconds (a long press past the key's popup delay). */
    public void press(Keyboard.Key k, long millis)
    {
        touch(keyboardView(), k.x + k.width / 2, k.y + k.height / 2, millis);
        reportSelection();
    }

    /** A touch held for the given milliseconds, then slid sideways to each dx in turn before it is lifted (a choice in a popup). */
    public void pressAndSlide(Keyboard.Key k, long millis, int... dxs)
    {
        View v = keyboardView();
        int x = k.x + k.width / 2;
        int y = k.y + k.height / 2;
        int dx = 0;
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int d : dxs)
        {
            dx = d;
            e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
        reportSelection();
    }

    /**
     * Tells the service where the field's selection and composing text now are, when they moved,
     * as the system does after the editor changed (onUpdateSelection).
     */
    public void reportSelection()
    {
        Editable t = field.getText();
        int s = Selection.getSelectionStart(t);
        int e = Selection.getSelectionEnd(t);
        int cs = BaseInputConnection.getComposingSpanStart(t);
        int ce = BaseInputConnection.getComposingSpanEnd(t);
        if (s != selStart || e != selEnd || cs != candStart || ce != candEnd)
        {
            int oldStart = selStart;
            int oldEnd = selEnd;
            selStart = s;
            selEnd = e;
            candStart = cs;
            candEnd = ce;
            service.onUpdateSelection(oldStart, oldEnd, s, e, cs, ce);
            idle();
        }
    }

    public static void touch(View v, float x, float y, long millis)
    {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Taps the keys of each character of the text in turn (letters by their lower-case key). */
    public void type(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            String c = text.substring(i, i + 1);
            tap(" ".equals(c) ? keyCode(32) : key(c.toLowerCase()));
        }
    }

    /** What the field holds. */
    public String text()
    {
        return field.getText().toString();
    }

    /** The word candidate bar above the keyboard (HTCIMMView's candidate window). */
    public CandidateView candidateBar()
    {
        return (CandidateView) read(read(service.mHTCIMMView, "mCVW"), "mWordCandsList");
    }

    /** The words the candidate bar shows, in order, as it draws them. */
    public List<String> candidates()
    {
        List<String> words = new ArrayList<String>();
        CandidateView bar = candidateBar();
        List<?> shown = (List<?>) read(bar, "mSuggestions");
        if (shown == null || !bar.isShown())
        {
            return words;
        }
        for (Object c : shown)
        {
            if (!(Boolean) read(c, "visible"))
            {
                break;
            }
            words.add((String) read(c, "candidateStr"));
        }
        return words;
    }

    /** Touches the shown candidate with the given text at the centre of the place it is drawn. */
    public void touchCandidate(String word)
    {
        int i = candidates().indexOf(word);
        if (i < 0)
        {
            throw new AssertionError("no candidate " + word + " in " + candidates());
        }
        CandidateView bar = candidateBar();
        frame(bar);
        Object shown = ((List<?>) read(bar, "mSuggestions")).get(i);
        int x = ((int[]) read(bar, "mWordX"))[i] + (Integer) read(shown, "areaWidth") / 2;
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0);
        bar.dispatchTouchEvent(e);
        e.recycle();
        frame(bar);
        e = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0);
        bar.dispatchTouchEvent(e);
        e.recycle();
        idle();
        reportSelection();
    }

    /** Draws one frame of the view, as the system does after it was invalidated. */
    public static void frame(View v)
    {
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }

    /** A field of o or of one of its superclasses, as the program holds it. */
    public static Object read(Object o, String name)
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }
}
