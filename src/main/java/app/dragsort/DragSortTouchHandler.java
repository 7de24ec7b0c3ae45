package app.dragsort;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Turns touches on the list into drag starts for sorting or swiping, item removal by tapping a
 * click handle (removeMode 0), and item removal by flinging or releasing a swiped item (removeMode
 * 1).
 */
public class DragSortTouchHandler extends com.mobeta.android.dslv.a_2  implements View.OnTouchListener, GestureDetector.OnGestureListener 
{
	public DragSortListView listView; 

	// whether items can be removed by swiping or clicking
	public boolean dragEnabled;
	
	public GestureDetector gestureDetector;
	public GestureDetector flingDetector;
	public int touchSlop;
	
	// the position under the drag handle when the user pressed down, or -1
	public int pressedPosition;
	// the position under the fling handle when the user pressed down, or -1
	public int handlePosition;
	// the position under the click handle when the user pressed down, or -1
	public int clickPosition;
	
	// x location of the last down event on the list view
	public int downX;

	// y location of the last down event on the list view
	public int downY;
	
	// whether an item is currently pressed down on the list
	public boolean itemPressed;
	
	// left/top edges of the item found by the last successful hit test
	public int itemLeft, itemTop;

	// when a drag is started: 0 on down, 1 on vertical move, 2 on long press
	public int dragStartMode;
	
	// how an item is removed: 0 by clicking its click handle, 1 by flinging it
	public int removeMode;
	
	// whether items can be dragged to sort them
	public boolean slideEnabled;

	// whether the list view accepted the last drag
	public boolean dragStarted;
	
	// handle in the item views that triggers the drag 
	// views can be in a handle in a list item row or the entire item
	public int clickHandleId, dragHandleId, flingHandleId;

	// true if this is a swipe-drag in progress, 
	// false if it is a click-drag or no drag
	public boolean swiping;

	// screen location of the view hit by the last hit test
	public int[] location;

	// removes the swiped item when it is flung far enough to either side
	public GestureDetector.OnGestureListener flingListener =
		
		new GestureDetector.SimpleOnGestureListener() 
		{
			@Override
			public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
			{
				// Removes the item only when it is flung faster than flingSpeed in the direction
				// it has already been moved past half the list width. With a width of 1080 and
				// swipeX 600, a velocityX of 1500 removes it, but a velocityX of -1500 does not.
				if(dragEnabled && swiping)
				{
					int width = listView.getWidth() / 2;
					if(velocityX > flingSpeed) {
						if(swipeX > width) {
							listView.o0(true, velocityX);
						}
					} else if(velocityX < -flingSpeed) {
						if(swipeX < -width) {
							listView.o0(true, velocityX);
						}
					}

					// This runs on the release event before the ACTION_UP branch in onTouch, so
					// clearing swiping here stops that branch from acting on the same swipe a
					// second time.
					swiping = false;
				}
				return false;
			}
		};
	
	public float flingSpeed = 1000f;
	
	public int swipeX;
	// cleared when a touch outside the handles scrolls vertically
	public boolean gestureValid;
	
	
	public DragSortTouchHandler(DragSortListView listView, 
			int dragHandleId, 
			int dragStartMode, 
			int removeMode, 
			int clickHandleId, 
			int flingHandleId) {
		
		super(listView);
		
		this.dragStartMode = 0;
		slideEnabled = true;
		dragEnabled = false;
		swiping = false;
	
		pressedPosition = AdapterView.INVALID_POSITION;
		handlePosition = AdapterView.INVALID_POSITION;
		clickPosition = AdapterView.INVALID_POSITION;

		location = new int[2];
		dragStarted = false;
		flingSpeed = 1000f;

		this.listView = listView;
		gestureDetector = new GestureDetector(listView.getContext(), this);
		flingDetector = new GestureDetector(listView.getContext(), flingListener);
		// Long presses are reported only by gestureDetector, so onLongPress never fires twice.
		flingDetector.setIsLongpressEnabled(false);
		
		touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		
		this.dragHandleId = dragHandleId;
		this.clickHandleId = clickHandleId;
		this.flingHandleId = flingHandleId;
		
		setRemoveMode(removeMode);
		setDragStartMode(dragStartMode);
	}

	public void setRemoveMode(int mode) {
		removeMode = mode;
	}
	
	@Override
	public void c(View floatView, Point floatPoint, Point touchPoint) {
		// Keeps the float view's horizontal position while swiping. The fling and release checks
		// compare it with half the list width on either side.
		if(dragEnabled && swiping)
			swipeX = floatPoint.x;
	}
	
	public int getPressedPosition(MotionEvent ev) {
		return getDragPosition(ev);
	}
	
	public int getDragPosition(MotionEvent ev) {
		return findItemPosition(ev, dragHandleId);
	}
	
	public int getFlingPosition(MotionEvent ev) {
		return findItemPosition(ev, flingHandleId);
	}

	/**
	 * Outside removeMode 1 this is always -1, so the handle branch in onScroll never runs.
	 */
	public int getHandlePosition(MotionEvent ev) {
		if(removeMode == 1)
			return getFlingPosition(ev);
		return AdapterView.INVALID_POSITION;
	}
	
	// returns the list position of the item under the touch event if the touch
	// lies inside the view with the given id in that item (0 meaning the whole item),
	// otherwise -1; remembers the item's left/top edges on a hit
	public int findItemPosition(MotionEvent ev, int viewId) {
		
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		
		int pos = listView.pointToPosition(x, y);
		
		int numHeaders = listView.getHeaderViewsCount();
		int numFooters = listView.getFooterViewsCount();
		int count = listView.getCount();

		// header and footer views cannot be dragged
		if (pos != AdapterView.INVALID_POSITION && pos >= numHeaders &&
				pos < (count - numFooters)) {

			// Converts the adapter position to a child index among the visible rows.
			View item = listView.getChildAt(pos - listView.getFirstVisiblePosition());

			// Raw coordinates are used because getLocationOnScreen gives screen coordinates, and
			// the handle may be nested anywhere in the row. The bounds are strict, so a touch
			// exactly on an edge pixel misses.
			int rawX = (int)ev.getRawX();
			int rawY = (int)ev.getRawY();

			View dragView = item;
			// Id 0 means the whole row acts as the handle.
			if (viewId != 0) {
				dragView = item.findViewById(viewId);
			}

			boolean dragHit = false;
			if (dragView != null) {
				dragView.getLocationOnScreen(location);

				dragHit = (rawX > location[0]) && (rawY > location[1]) &&
						(rawX < location[0] + dragView.getWidth()) &&
						(rawY < location[1] + dragView.getHeight());
			}

			if (dragHit) {

				itemLeft = item.getLeft();
				itemTop = item.getTop();
				return pos;
			}
		}

		return AdapterView.INVALID_POSITION;
	}
	
	public boolean isItemPressed() {
		return itemPressed;
	}
	
	public void setDragStartMode(int mode) {
		dragStartMode = mode;
	}
	
	
	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setSlideEnabled(boolean enabled) {
		slideEnabled = enabled;
	}

	
	public boolean onTouch(View v, MotionEvent ev) {

		if(!listView.a0() || listView.c0())
			return false;
		
		gestureDetector.onTouchEvent(ev);
		// Flings are tracked only while the list has accepted a drag in fling-removal mode.
		if(dragEnabled && dragStarted && removeMode == 1)
			flingDetector.onTouchEvent(ev);
		
		int action = ev.getAction(); 
		switch(action & MotionEvent.ACTION_MASK) 
		{
			case MotionEvent.ACTION_DOWN:
				// Kept for onLongPress, which starts the drag at the down point.
				downX = (int) ev.getX();
				downY = (int) ev.getY();
				return false;

			case MotionEvent.ACTION_UP:
				// A swipe released past half the width is removed with zero velocity. With a list
				// width of 1080, |swipeX| must exceed 540.
				if(dragEnabled && swiping) {
					int x = swipeX;
					if(x < 0)
						x = -x;
					if(x > listView.getWidth() / 2)
						listView.o0(true, 0.0f);
				}
				itemPressed = false;
				swiping = false;
				// fall through
				
			case MotionEvent.ACTION_CANCEL:
				swiping = false;
				dragStarted = false;
				itemPressed = false;
				break;
		}
		
		// Always false, so the list still handles every event itself.
		return false;
	}
	
	public boolean startDrag(int position, int x, int y) {
		
		int flags = 0;

		// flags that allow moves for sorting
		if(slideEnabled && !swiping)
			flags |= 12;
		
		// flags that allow moves for swiping
		if(dragEnabled && swiping)
    		flags |= 1 | 2;         
		
		// The list expects positions without headers. With 2 headers, list position 5 becomes 3.
		dragStarted = listView.k0(position - listView.getHeaderViewsCount(), flags, x, y);
		return dragStarted;
	}

	public boolean onDown(MotionEvent e) 
	{
		// Computed before pressedPosition, because each successful hit test overwrites itemLeft
		// and itemTop, and the drag below needs the drag handle's row.
		if(dragEnabled && removeMode == 0)
            clickPosition = findItemPosition(e, clickHandleId);
		
		pressedPosition = getPressedPosition(e);
		// The offsets are relative to the row's top-left corner. A touch at y 250 on a row whose
		// top is 200 passes 50.
		if(pressedPosition != AdapterView.INVALID_POSITION && dragStartMode == 0)
			startDrag(pressedPosition, (int)e.getX() - itemLeft, (int)e.getY() - itemTop); 

		if (pressedPosition != AdapterView.INVALID_POSITION) {
			itemPressed = true;
		}

		swiping = false;
		gestureValid = true;
		swipeX = 0;
		// Looked up after startDrag, because its hit test may overwrite itemLeft and itemTop.
		handlePosition = getHandlePosition(e);
		
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		int x1 = (int) e1.getX();
		int y1 = (int) e1.getY();
		int x2 = (int) e2.getX();
		int y2 = (int) e2.getY();
		
		int x = x2 - itemLeft;
		int y = y2 - itemTop;		
		
		// Acts only before any drag is accepted, and only if the press landed on a drag or fling
		// handle.
		if(gestureValid && !dragStarted && (pressedPosition != AdapterView.INVALID_POSITION || handlePosition != AdapterView.INVALID_POSITION))
		{
			if(pressedPosition != AdapterView.INVALID_POSITION)
			{
				// In mode 1 sorting starts once vertical travel exceeds touchSlop.
				if(dragStartMode == 1 && Math.abs(y2 - y1) > touchSlop && slideEnabled) {
					startDrag(pressedPosition, x, y);
				}
				else if(dragStartMode != 0 && x1 - x2 > touchSlop && dragEnabled) {
					// Only a leftward move (x1 - x2 > touchSlop) starts a swipe from the drag
					// handle.
					swiping = true;
					startDrag(handlePosition, x, y);
				}
			}
			else if(handlePosition != AdapterView.INVALID_POSITION)
			{
				if(Math.abs(x2 - x1) > touchSlop && dragEnabled) {
					swiping = true;
					startDrag(handlePosition, x, y);
				}
				else if(Math.abs(y2 - y1) > touchSlop)
				{
					// A vertical scroll cancels the gesture, so later sideways movement in the
					// same press cannot start a swipe.
					gestureValid = false;
				}
			}
		}
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e) 
	{
        if (dragEnabled && removeMode == 0 && clickPosition != AdapterView.INVALID_POSITION) {
			// Converted to an adapter position by removing the header count.
			listView.g0(clickPosition - listView.getHeaderViewsCount());
        }
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		if(pressedPosition != AdapterView.INVALID_POSITION && dragStartMode == 2) {
			listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// The down point is used because a long press has no later movement.
			startDrag(pressedPosition, downX - itemLeft, downY - itemTop);
		}
	}

	@Override
	public final boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) 
	{
	}

}
