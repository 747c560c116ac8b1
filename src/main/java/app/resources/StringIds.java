/*
 * Public static final int values, some of them compile-time constants and the rest blank finals
 * set by the static block when the class is initialized. The abc_ entries cover 2131755203 through
 * 2131755229 without a gap. search_menu_title and status_bar_notification_info_overflow sit far
 * above, at 2131755526 and 2131755528.
 */
package app.resources;

public final class StringIds {
    public static final int abc_action_bar_home_description = 2131755203;
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131755205;
    public static final int abc_action_mode_done = 2131755206;
    public static final int abc_activity_chooser_view_see_all = 2131755207;
    public static final int abc_activitychooserview_choose_application = 2131755208;
    public static final int abc_capital_off = 2131755209;
    public static final int abc_capital_on = 2131755210;
    /**
     * The ten shortcut-label fields from here through abc_prepend_shortcut_label have no
     * initializer and take the consecutive values 2131755211 to 2131755220 from the static block.
     * None of them can therefore serve as a switch case label.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131755221;
    public static final int abc_searchview_description_clear = 2131755222;
    public static final int abc_searchview_description_query = 2131755223;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131755225;
    public static final int abc_searchview_description_voice = 2131755226;
    public static final int abc_shareactionprovider_share_with = 2131755227;
    public static final int abc_shareactionprovider_share_with_application = 2131755228;
    public static final int abc_toolbar_collapse_description = 2131755229;
    public static final int search_menu_title = 2131755526;
    public static final int status_bar_notification_info_overflow = 2131755528;

    static {
        // Runs once at class initialization. Each of the twelve blank finals above must be
        // assigned here exactly once, or the class does not compile.
        abc_action_bar_up_description = 2131755204;
        abc_menu_alt_shortcut_label = 2131755211;
        abc_menu_ctrl_shortcut_label = 2131755212;
        abc_menu_delete_shortcut_label = 2131755213;
        abc_menu_enter_shortcut_label = 2131755214;
        abc_menu_function_shortcut_label = 2131755215;
        abc_menu_meta_shortcut_label = 2131755216;
        abc_menu_shift_shortcut_label = 2131755217;
        abc_menu_space_shortcut_label = 2131755218;
        abc_menu_sym_shortcut_label = 2131755219;
        abc_prepend_shortcut_label = 2131755220;
        // abc_searchview_description_search gets 2131755224, filling the slot between the inline
        // abc_searchview_description_query (2131755223) and abc_searchview_description_submit
        // (2131755225).
        abc_searchview_description_search = 2131755224;
    }
}
