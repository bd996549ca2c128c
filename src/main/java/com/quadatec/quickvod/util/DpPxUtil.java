/*
 * Adding 0.5 before the cast rounds: 3 dp at density 1.5 gives 5 px.
 */
package com.quadatec.quickvod.util;

import android.content.Context;

public class DpPxUtil {

	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
