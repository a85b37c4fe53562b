/*
 * Horizontal pager that shows one child at a time by moving its own scroll position. It assumes
 * every page is as wide as the first child. The scroll methods start a Scroller animation of 500
 * ms, and computeScroll applies each step and keeps redrawing until the Scroller reports that it
 * has finished. setShowView jumps without animation, and getDisplayedChild works out the current
 * page from the scroll position.
 */
package jp.melvono.tomapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.EventListener;

public class MyFlipper extends LinearLayout {
    final String TAG = "MyFlipper";
    final boolean D = false;
    /**
     * スクローラー。スクロールは自分でしたい
     */
    Scroller mScroller = null;
    OnStartorEndViewListener listener = null;
    /**
     * Not read or written by any of the methods here.
     */
    boolean n_b_call = true;

    public MyFlipper(Context context) {
        super(context);
        init(context);
    }

    public MyFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * スクローラーを生成します
     * 
     * @param context
     */
    private void init(Context context) {
        mScroller = new Scroller(context);
    }

    // 移動 
    @Override
    public void computeScroll() {

        // computeScrollOffset returns false once the animation ends, which stops the
        // postInvalidate loop.
        if (mScroller.computeScrollOffset()) {
        	
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } 
    }
    
    /**
     * Stops any running animation and jumps straight to page cnt. Errors such as having no
     * children (getChildAt(0) returns null) are swallowed.
     */
    public void setShowView(int cnt){
    	try{
    		int width = getChildAt(0).getWidth();
    		mScroller.forceFinished(true);
    		
            //直接移動
            scrollTo(width * cnt, 0);
            invalidate();
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * 現在表示されているchildを返す
     * 
     * @return
     */
    public int getDisplayedChild() {
        // Returns the first page whose next sibling starts to the right of the scroll position.
        // With 300-wide pages and scrollX 450, child 2 starts at 600, so the result is 1.
        final int nowpos_X = getScrollX();
        int curpage = getChildCount() - 1;
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (nowpos_X < getChildAt(i + 1).getLeft()) {
                curpage = i;
                break;
            }
            curpage = getChildCount() - 1;
        }
        return curpage;
    }

    /**
     * 次の画面にスクロールアニメーションします
     */
    private void animationNextStart(int startx, int nowpos_X) {
    	 final int width = getChildAt(0).getWidth();
         // Snaps forward to the next page boundary and clamps it to the last page.
         final int pos = nowpos_X / width + 1;
        int move = pos;
        if(move > getChildCount()-1){
        	move = getChildCount()-1;
        }
        final int endpos = width*move;
       
            //スクロール開始。0.5秒間でスクロールするようにしている
            mScroller.startScroll(startx, 0, endpos  - startx, 0 , 500);
            invalidate();
    }
    
    private void animationPreviewStart(int startx, int nowpos_X){
    	 final int width = getChildAt(0).getWidth();
         final int pos = nowpos_X / width;
        
      int move = pos;
      if(move < 0){
      	move = 0;
      }
      final int endpos = width*move;
        
        //スクロール開始。0.5秒間でスクロールするようにしている
        mScroller.startScroll(startx, 0, endpos  - startx, 0 , 500);
        invalidate();
    }
    
    /**
     * For example, with width 300 and scrollX 450, pos is 2 and the view animates to 600. Nothing
     * happens when already on the last page.
     */
    public void scrollNextStart(){
    	int width = getChildAt(0).getWidth();
        int pos = getScrollX() / width + 1;
        if (pos <= getChildCount() - 1) {
	        //スクロール開始。0.5秒間でスクロールするようにしている
	        mScroller.startScroll(getScrollX(), 0, (width * pos) - getScrollX(), 0 , 500);
	        invalidate();
        }
    }
    
    public void scrollPreviewStart(){
    	int width = getChildAt(0).getWidth();
        // For example, with width 300 and scrollX 300, pos is 0 and the view animates back to 0.
        // Nothing happens on the first page.
        int pos = getScrollX() / width - 1;
        if (pos >= 0) {
	        //スクロール開始。0.5秒間でスクロールするようにしている
	        mScroller.startScroll(getScrollX(), 0, (width * pos) - getScrollX(), 0 , 500);
	        invalidate();
        }
    }
    
    public void scrollStart(int pos){
    	int width = getChildAt(0).getWidth();
        if ((pos >= 0) && (pos <= getChildCount() - 1)) {
	        //スクロール開始。0.5秒間でスクロールするようにしている
	        mScroller.startScroll(getScrollX(), 0, (width * pos) - getScrollX(), 0 , 500);
	        invalidate();
        }
    }
    
   /**
    * The listener reports reaching the first or last view; setting a new one replaces the previous
    * one.
    */
   public void setOnStartorEndViewListener(OnStartorEndViewListener l){
    	listener = l;
    }
    
    public void removeOnStartorEndViewListener(){
    	listener = null;
    }
    
    public interface OnStartorEndViewListener extends EventListener {
        void onEndView();
        void onFirstView();
    }
    
}
