package com.fennotec.flagswar;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;

/**
 * {@link BottomNavigationHelper} is just a static helper class that provides
 * {@link BottomNavigationHelper#disableShiftMode(BottomNavigationView)}.
 */
class BottomNavigationHelper {
    static void disableShiftMode(BottomNavigationView view) {
        // Assumes the first child is the menu view; any other type throws a ClassCastException,
        // which is not caught.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            // The shifting flag of the menu view is private, so it is switched off via reflection
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShifting(false);
                // Reapplies each item's own checked state after its shifting is turned off.
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            // Do nothing
        } catch (IllegalAccessException e) {
            // Do nothing
        }
    }
}
