/*
 * Lays out a start and an end ReminderTile side by side in the inherited tileContainer, both
 * hidden at first, and shows the divider only while both are visible. Each tile hands its button
 * drops, button clicks and restores first to its BaseTile handling and then to hook methods on
 * this view, and asks this view for button count, drag settings and a custom drag view. Subclasses
 * customise behaviour by overriding those hooks, which default to no-ops or fixed values. A tile
 * click is reported as a tile drop followed by a tile drop end.
 */
package com.htc.lib1.cc.widget.reminder.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.htc.lib1.cc.util.device.DeviceUtil;
import com.htc.lib1.cc.widget.reminder.config.ReminderConfig;
import com.htc.lib1.cc.widget.reminder.drag.BaseDragAnimation;
import com.htc.lib1.cc.widget.reminder.drag.BaseTile;
import com.htc.lib1.cc.widget.reminder.drag.TileData;
import com.htc.lib1.cc.widget.reminder.drag.WorkspaceView;
import com.htc.lib1.cc.widget.reminder.log.ReminderLog;

import java.util.ArrayList;
import java.util.List;

public class ReminderView extends WorkspaceView
{
    /**
     * setTileVisibility compares against these references to know which visibility flag to update.
     */
    private ReminderTile startTile;
    private ReminderTile endTile;
    
    private boolean compactMode = false;
    
	/**
	 * Track which tiles are VISIBLE so updateDividers can decide without querying the views; both
	 * start false to match the GONE state set in init.
	 */
	private boolean startVisible = false;
	private boolean endVisible   = false;
    

	public ReminderView(Context context) 
	{
		super(context);
		init(context);
	}
	
	public ReminderView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public ReminderView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

    private void init(Context context)
    {
        ReminderLog.verbose("RemiView", "onC:" + this);
        compactMode = DeviceUtil.isCompactMode(context);
	    startTile   = new ReminderTile(context);
        endTile     = new ReminderTile(context);
        if(tileContainer != null)
        {
            // Zero width with weight 1 and WRAP_CONTENT height makes the two tiles split the
            // container width equally; the same params object serves both addView calls.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
            
            if(startTile != null) {
                tileContainer.addView(startTile, lp);
                // Hiding through setTileVisibility rather than setVisibility keeps the flags and
                // divider state in step.
                setTileVisibility(startTile, View.GONE);
            }
            
            if(endTile != null) {
                tileContainer.addView(endTile, lp);
                setTileVisibility(endTile, View.GONE);
            }
        }
        
        // Runs during construction, so a subclass override of isMastHeadVisible or
        // setMastHeadVisibility executes before that subclass's own fields are initialised.
        setMastHeadVisibility(isMastHeadVisible());
        setReminderView(this);
    }
    
    public class ReminderTile extends BaseTile implements View.OnClickListener
    {
        /**
         * Spoken and added to accessibility events on hover enter or focus; nothing is announced
         * while it is null.
         */
        private StringBuffer description;
        private boolean accessibilityEnabled = true;
        /**
         * Read from ReminderConfig once at construction; it fixes the drag type, the click
         * listener and whether pressed state is shown, while onClick and requestButtonDrop re-read
         * the config.
         */
        private boolean interactive = false;
        private boolean dragging = false;
        
        
        public ReminderTile(Context context)
        {
            super(context);
            interactive = isInteractionEnabled();
            setClickable(true);

            // Interactive tiles get drag type 4 and a click listener; the others use getDragType.
            if(interactive) {
                setDragType(4);
                setOnClickListener(this);
            } else {
                setDragType(getDragType());
            }
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
        {
            // Every event type returns true, but only hover enter and accessibility focus announce
            // the description and add it as event text; an empty or null description adds nothing.
            switch(event.getEventType())
            {
                case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                     announceDescription();
                     String s = null;

                     if(description != null) {
                         s = description.toString();
                     }

                     if(!TextUtils.isEmpty(s)) {
                         event.getText().add(s);
                     }
            }
                  
            return true;
        }

        public void announceDescription()
        {
            ReminderLog.debug("RemiView", "onAccessibilityEnter");

            if(description != null) {
                announceForAccessibility(description.toString());
            }
        }
        
        private boolean isInteractionEnabled()
        {
            return ReminderConfig.isInteractionEnabled();
        }
        
        @Override
        public void onButtonDrop(BaseTile.TileButton button)
        {
            ReminderLog.info("RemiView", "RemiTile onButtnDrop:" + button);
            // The base class handles the drop before the outer view's hook sees it; drop end and
            // click keep the same order.
            super.onButtonDrop(button);
            ReminderView.this.onButtonDrop(button);
        }
        
        @Override
        public void onButtonDropEnd(BaseTile.TileButton button)
        {
            ReminderLog.info("RemiView", "RemiTile onButtonDropEnd:" + button);
            super.onButtonDropEnd(button);
            ReminderView.this.onButtonDropEnd(button);
        }

        @Override
        public void onButtonClick(BaseTile.TileButton button)
        {
            ReminderLog.info("RemiView", "RemiTile onButtonClick:" + button);
            super.onButtonClick(button);
            ReminderView.this.onButtonClick(button);
        }
        
        @Override
        public int getButtonCount()
        {
            return ReminderView.this.getButtonCount();
        }
        
        @Override
        protected boolean isDraggable()
        {
            return ReminderView.this.isTileDraggable();
        }
        
        @Override
        public View getDragView()
        {
            View v = null;
            
            View customView = getCustomDragView();
            if (customView != null){
                v = customView;
            }else{
                v = super.getDragView();
            }
            
            return v;
        }
        
        public int getDragThreshold()
        {
            return ReminderView.this.getDragThreshold();
        }
        
        @Override
        public void startDrag()
        {
            // Checked each time a drag starts, so an isDragBlocked override can veto drags as
            // conditions change.
            if(!isDragBlocked())
            {
                super.startDrag();
            }
        }

        @Override
        public void setHint(String s)
        {
            super.setHint(s);
        }

        @Override
        public void setDragAnimation(BaseDragAnimation animation)
        {
            super.setDragAnimation(animation);
        }
        
        @Override
        public boolean onInterceptHoverEvent(MotionEvent event)
        {
            // Hover events stop at the tile and do not reach its child views, so accessibility
            // hover is handled for the tile as a whole.
            return true;
        }

        @Override
        public void onClick(View v)
        {
            // Checks the current config, not the interactive flag cached at construction.
            if(isInteractionEnabled())
            {
                ReminderLog.info("RemiView", "onClick");
                // A click is delivered as a tile drop followed by a tile drop end.
                notifyTileClick(this);
            }
        }
        
        public void requestButtonDrop(BaseTile.TileButton button)
        {
            if(isInteractionEnabled()) {
                notifyButtonDrop(button);
            }
        }
        
        public void setButtonAccessibilityEnabled(boolean enabled)
        {
            accessibilityEnabled = enabled;
        }
        
        public boolean isAccessibilityEnabled()
        {
            return accessibilityEnabled;
        }

        @Override
        public void setPressed(boolean pressed)
        {
            // Non-interactive tiles never display a pressed state, even though they are clickable.
            if(interactive) {
                super.setPressed(pressed);
            } else {
                super.setPressed(false);
            }
        }

        @Override
        public void onRestore(TileData data, Bundle bundle)
        {
            // Base restore runs before the onTileRestore hook.
            super.onRestore(data, bundle);
            onTileRestore(data, bundle);
        }
        
        
    };
    
    public void onButtonDrop(BaseTile.TileButton button){}
    public void onButtonDropEnd(BaseTile.TileButton button){}
    public void onButtonClick(BaseTile.TileButton button){}

    public void onTileDrop(ReminderTile tile){}
    public void onTileDropEnd(ReminderTile tile){}
    
    
    /**
     * Calls both drop hooks in order, so a subclass overriding only onButtonDropEnd is still
     * notified.
     */
    public void notifyButtonDrop(BaseTile.TileButton button)
    {
        onButtonDrop(button);
        onButtonDropEnd(button);
    }
    
    public void notifyTileClick(ReminderTile t)
    {
        onTileDrop(t);
        onTileDropEnd(t);
    }
    
    /**
     * Collects getButton(0..n-1) only when getButtonCount is 2, 3 or 4; any other count logs an
     * error and returns an empty list, e.g. the default count of 0.
     */
    private List<BaseTile.TileButton> getButtons()
    {
        List<BaseTile.TileButton> buttons = new ArrayList<BaseTile.TileButton>();
        int n = getButtonCount();
        if(isValidButtonCount(n) && (buttons != null))
        {
            for(int i = 0; i < n; i++) {
                buttons.add(getButton(i));
            }
        } else {
            ReminderLog.error("RemiView", "getButtons: " + n);
        }
        return buttons;
    }
    
    private boolean isValidButtonCount(int n)
    {
        return ((n == 2) || (n == 3) || (n == 4));
    }
    
    private void setTileVisibility(ReminderTile tile, int visibility)
    {
        // A null tile is ignored; a tile that is neither start nor end still gets its visibility
        // set without changing either flag.
        if(tile != null)
        {
            if(tile == startTile)
            {
                startVisible = (visibility == View.VISIBLE);
            }else
            if(tile == endTile)
            {
                endVisible = (visibility == View.VISIBLE);
            }
            
            tile.setVisibility(visibility);
            updateDividers();
        }
    }
    
    private void updateDividers()
    {
        // Does nothing unless both divider views exist. Example: start VISIBLE and end GONE hides
        // divider and panel; only both VISIBLE shows them, and INVISIBLE counts as not visible.
        if((divider != null) && (dividerPanel != null))
        {
            if (startVisible && endVisible){                           
            	divider.setVisibility(View.VISIBLE);
            	dividerPanel.setPanelVisibility(View.VISIBLE);
            }else{
            	divider.setVisibility(View.GONE);
                dividerPanel.setPanelVisibility(View.GONE);
            }
        }
    }
    
    
    // Override the following methods for customized behavior
    /**
     * To update the tile buttons
     * @return number of buttons
     */
    public int getButtonCount()
    {
        // The default of 0 is outside the 2 to 4 range, so getButtons logs an error unless a
        // subclass overrides this.
        return 0;
    }
    
    /**
     * To get the button at the specified index
     * @param index button index
     * @return the button, null by default
     */
    public BaseTile.TileButton getButton(int index)
    {
        return null;
    }
    
    /**
     * Whether the tiles are draggable
     * @return true by default
     */
    public boolean isTileDraggable()
    {
        return true;
    }
    
    @Deprecated
    public int getDragThreshold() {
		return -1000;
	}

    public int getDragType() {
		return 1;
	}

    /**
     * Returning null keeps the BaseTile drag view.
     */
    public View getCustomDragView() {
		return null;
	}
    
    public boolean isDragBlocked()
    {
        // Returning true makes every tile ignore startDrag calls.
        return false;
    }
    
    /**
     * Called after BaseTile has restored the tile from the TileData and Bundle.
     */
    public void onTileRestore(TileData data, Bundle bundle){}

    
    
    /**
     * Returns 'true' if the mast head is shown
     * @see {@link #setMastHeadVisibility(boolean)}     
     */
    @Deprecated
    public boolean isMastHeadVisible()
    {
    	// init passes this value to setMastHeadVisibility, whose default body does nothing.
    	return true;
    }    
    
    /**
     * Change the visibility of the mast head
     * @param visible true to show the mast head
     */
    @Deprecated
    public void setMastHeadVisibility(boolean visible) {
    	
    }
    
}
