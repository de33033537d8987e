/*
 * Maps string resource names to int identifiers in the same way as the layout class. Most fields
 * are compile-time constants with declared literals. A few are blank finals filled in by the
 * static block, and they are read at run time rather than copied into callers. The class holds
 * only the identifiers, not the text, and its fields do not change after initialization.
 */
package androidx.appcompat;

public final class R$string {
    public static final int abc_action_bar_home_description = 2131689472;
    /**
     * Sits between two constants, 2131689472 and 2131689474, and takes 2131689473 in the static
     * block; the sequence stays unbroken, but this field is no longer a compile-time constant.
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131689474;
    public static final int abc_action_mode_done = 2131689475;
    public static final int abc_activity_chooser_view_see_all = 2131689476;
    public static final int abc_activitychooserview_choose_application = 2131689477;
    public static final int abc_capital_off = 2131689478;
    public static final int abc_capital_on = 2131689479;
    public static final int abc_font_family_body_1_material = 2131689480;
    public static final int abc_font_family_body_2_material = 2131689481;
    public static final int abc_font_family_button_material = 2131689482;
    public static final int abc_font_family_caption_material = 2131689483;
    public static final int abc_font_family_display_1_material = 2131689484;
    public static final int abc_font_family_display_2_material = 2131689485;
    public static final int abc_font_family_display_3_material = 2131689486;
    public static final int abc_font_family_display_4_material = 2131689487;
    public static final int abc_font_family_headline_material = 2131689488;
    public static final int abc_font_family_menu_material = 2131689489;
    public static final int abc_font_family_subhead_material = 2131689490;
    public static final int abc_font_family_title_material = 2131689491;
    /**
     * The ten shortcut-label fields from here through abc_prepend_shortcut_label take 2131689492
     * to 2131689501 in the static block, continuing straight on from
     * abc_font_family_title_material at 2131689491.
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
    public static final int abc_search_hint = 2131689502;
    public static final int abc_searchview_description_clear = 2131689503;
    public static final int abc_searchview_description_query = 2131689504;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131689506;
    public static final int abc_searchview_description_voice = 2131689507;
    public static final int abc_shareactionprovider_share_with = 2131689508;
    public static final int abc_shareactionprovider_share_with_application = 2131689509;
    public static final int abc_toolbar_collapse_description = 2131689510;
    /**
     * After abc_toolbar_collapse_description at 2131689510, the values jump to 2131692061, so the
     * identifiers in this class are not contiguous.
     */
    public static final int search_menu_title = 2131692061;
    public static final int status_bar_notification_info_overflow = 2131692096;
    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder of static
     * values.
     */
    private R$string() {
    }
    static {
        // Runs once during class initialization; each blank final declared above receives exactly
        // one value here, as Java requires for static final fields without an initializer.
        abc_action_bar_up_description = 2131689473;
        abc_menu_alt_shortcut_label = 2131689492;
        abc_menu_ctrl_shortcut_label = 2131689493;
        abc_menu_delete_shortcut_label = 2131689494;
        abc_menu_enter_shortcut_label = 2131689495;
        abc_menu_function_shortcut_label = 2131689496;
        abc_menu_meta_shortcut_label = 2131689497;
        abc_menu_shift_shortcut_label = 2131689498;
        abc_menu_space_shortcut_label = 2131689499;
        abc_menu_sym_shortcut_label = 2131689500;
        abc_prepend_shortcut_label = 2131689501;
        // 2131689505 fills the gap between abc_searchview_description_query at 2131689504 and
        // abc_searchview_description_submit at 2131689506.
        abc_searchview_description_search = 2131689505;
    }
}
