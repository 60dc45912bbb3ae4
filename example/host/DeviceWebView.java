/*
 * Replaces the device's WebView under Robolectric so that SDK layers get real layout bounds and
 * can receive scripted eval answers. setFrame goes straight to View's own code. evaluateJavascript
 * keeps the shadow's usual handling, then checks whether the script begins with
 * FPNative.evalResult(<id>,. If it does and the host has stored an answer for the view's layer
 * index, the stored text goes to the page's FPNative bridge under that id. The static answers map
 * is shared by every WebView and is filled and cleared by ExampleHost.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.melrania.FPWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the example host, which plays the device: the device's WebView where Robolectric's runs
 * nothing. It takes the frame its parent lays it out in, as a View does, and its page answers the
 * scripts sent through eval() with the value the host's `evals` line gave its layer. Named in
 * robolectric.properties.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	/** A layer's index and the text its page answers each eval() with. */
	public static final Map<Integer, String> answers = new HashMap<Integer, String>();
	/**
	 * Anchored at the start, so only a script that begins with the call matches; for
	 * "FPNative.evalResult(7, ...)" group 1 is "7".
	 */
	private static final Pattern EVAL = Pattern.compile("^FPNative\\.evalResult\\((\\d+),");

	/**
	 * The real WebView behind this shadow, needed for the layer index and for calling View's own
	 * setFrame.
	 */
	@RealObject
	private WebView mWebView;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// Calling View's own setFrame, not the shadow's, lets the view take the bounds its parent
		// assigns, so layout and hit tests see real sizes.
		return reflector(ViewFrame.class, mWebView).setFrame(left, top, right, bottom);
	}

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		// Done first so the shadow's own bookkeeping of evaluated scripts still happens before any
		// answer is sent.
		super.evaluateJavascript(script, callback);
		Matcher eval = EVAL.matcher(script);
		// Only FPWebView layers have an index; any other WebView, or a layer with no stored
		// answer, gets null and is left unanswered.
		String answer = mWebView instanceof FPWebView ? answers.get(((FPWebView) mWebView).getIndex()) : null;
		// Both conditions must hold: for "FPNative.evalResult(7," with answer "ok" stored for the
		// layer, the bridge receives evalResult(7, "ok").
		if (answer != null && eval.find()) {
			((FPWebView.Bridge) getJavascriptInterface("FPNative")).evalResult(Integer.parseInt(eval.group(1)), answer);
		}
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
