/*
 * Builds a state list of bubble drawables from the child elements of an XML resource. It keeps two
 * of them in fields: a default bubble and one for the above-anchor state. inflate reads each
 * BubbleDrawable child's state, gravity and drawable resource, inflates a BubbleDrawable from that
 * resource and registers it with addState. The gravity, padding and arrow methods act on the two
 * fields rather than on the whole list, so they only reach bubbles that inflate recorded there.
 */
package com.htc.lib1.cc.bubble;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;
import android.view.Gravity;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.DrawableXmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@hide}
 */
public class BubbleStateDrawable extends StateListDrawable {
	/**
	 * State patterns handed to addState; the empty one matches any state set, so its bubble serves
	 * as the fallback.
	 */
	private static final int[] anchorState = new int[] { android.R.attr.state_above_anchor };
	private static final int[] emptyState = new int[] { };
	
	BubbleDrawable defaultBubble, anchorBubble;
	Rect paddingRect = null;
	
	public BubbleStateDrawable(Resources r) {
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws IOException, XmlPullParserException {
		// Children of the current element sit one level deeper; the loop reads only those and
		// stops at the parent's end tag.
		int innerDepth = parser.getDepth() + 1;
		
		while (true) {
			int type = parser.next();
			
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}

			int depth = parser.getDepth();
			
			if (depth < innerDepth && type == XmlPullParser.END_TAG) {
				break;
			}
			
			if (depth > innerDepth) {
				continue;
			}
			
			// Came across a <BubbleDrawable/>
			if (parser.getName().equals("BubbleDrawable")) {
				AttributeSet set = Xml.asAttributeSet(parser);
				
				// This also skips end tags, whose attribute count is -1, and elements without
				// attributes.
				if (set.getAttributeCount() > 0) {
					TypedArray a = r.obtainAttributes(set, R.styleable.PopupWindowDrawble);
					int gravity;
					int[] states;
					
					if (a.getBoolean(R.styleable.PopupWindowDrawble_android_state_above_anchor, false)) {
						states = anchorState;
					}
					else {
						states = emptyState;
					}
					
					gravity = a.getInteger(R.styleable.PopupWindowDrawble_android_gravity, Gravity.TOP);
					
					int resId = a.getResourceId(R.styleable.PopupWindowDrawble_android_drawable, 0);
					a.recycle(); 
					
					BubbleDrawable b = new BubbleDrawable(r);
					
					DrawableXmlUtils.inflateDrawableFromXml(r, "BubbleDrawable", resId, b);
					b.initGravity(gravity);
					// StateListDrawable picks the first registered entry whose pattern matches, so
					// an empty-state bubble listed before the anchor one hides it.
					addState(states, b);
					
					if (StateSet.stateSetMatches(anchorState, states)) {
						anchorBubble = b;
					}
					
					// An empty pattern matches every state set, so this holds for each inflated
					// bubble, and an above-anchor bubble inflated last also becomes defaultBubble.
					if (StateSet.stateSetMatches(emptyState, states)) {
						defaultBubble = b;
					}
				}
			}
		}	
	}
	
	/**
	 * Prefers the default bubble's gravity, then the anchor one's, and returns 0 when no bubble
	 * was inflated.
	 */
	public int getGravity() {
		if (defaultBubble != null) {
			return defaultBubble.getGravity();
		}
		
		if (anchorBubble != null) {
			return anchorBubble.getGravity();
		}
		
		return 0;
	}
	
	public void setGravity(int gravity) {
		if (gravity != getGravity()) {
			if (defaultBubble!=null) defaultBubble.setGravity(gravity);
			if (anchorBubble!=null) anchorBubble.setGravity(gravity);

			invalidateSelf();
		}
	}
	
	@Override
	public boolean getPadding(Rect padding) {
		// Any current drawable other than the default bubble defers to anchorBubble, if one was inflated.
		if (defaultBubble != null && getCurrent() == defaultBubble) {
			return defaultBubble.getPadding(padding);
		}

		if (anchorBubble != null) {
			return anchorBubble.getPadding(padding);
		}

		return super.getPadding(padding);
	}
	
	/**
	 * Hands a non-null rect to one bubble only, the default one when present.
	 */
	public void applyPadding(Rect padding) {
		if (padding != null) {
			if (defaultBubble != null) {
				defaultBubble.applyPadding(padding);
			}
			else if (anchorBubble != null) {
				anchorBubble.applyPadding(padding);
			}
		}
	}
	
	/**
	 * The current drawable may be neither tracked bubble, so it is updated directly before both
	 * fields are.
	 */
	public final void setArrowOffset(int offset) {
		Drawable current = getCurrent();
		
		if (current!=null && current instanceof BubbleDrawable) {
			((BubbleDrawable) current).setArrowOffset(offset);
		}
		
		if (defaultBubble!=null) defaultBubble.setArrowOffset(offset);
		if (anchorBubble!=null) anchorBubble.setArrowOffset(offset);
	}
	
	public final void setArrowWidth(int width) {
		Drawable current = getCurrent();
		
		if (current!=null && current instanceof BubbleDrawable) {
			((BubbleDrawable) current).setArrowWidth(width);
		}
		
		if ( defaultBubble!=null) defaultBubble.setArrowWidth(width);
		if ( anchorBubble!=null) anchorBubble.setArrowWidth(width);
	}
}
