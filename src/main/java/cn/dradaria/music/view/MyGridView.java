/*
 * A GridView that, while isExpandListView is true, measures to the full height of all its rows
 * instead of the height its parent offers.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class MyGridView extends GridView{

	public boolean isOnMeasure = false;

	public boolean isExpandListView = true;
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Public flag that is true only while this onMeasure runs.
		isOnMeasure = true;

		int expandSpec = heightMeasureSpec;
		int max = 0;
		
		if (isExpandListView) {// 如果是展开的状态
			// 536,870,911 with AT_MOST lets the grid take as much height as its rows need.
			max = (1<<29)-1;

			expandSpec = MeasureSpec.makeMeasureSpec(max,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, expandSpec);
		isOnMeasure = false;
	}

}
