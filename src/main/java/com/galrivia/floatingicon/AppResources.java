/*
 * Gives the floating-icon code one set of resource ids, grouped by resource kind into nested
 * holder classes, each field copied from the app's generated R class. Callers such as AppsAdapter
 * and ProcessPhoenixActivity reach resources only through these holders, never through R directly.
 * A resource that is renamed or removed therefore fails the build at the matching field here.
 */
package com.galrivia.floatingicon;

import com.galrivia.ochatbasic.R;

/**
 * Maps the resource names the floating-icon code uses to the ids in the app's generated R class.
 */
public final class AppResources {
    /**
     * No instances: the class only hosts the nested holders, whose fields are all static.
     */
    private AppResources() {
    }

    /**
     * Layouts the floating-icon screens inflate; app_list_item is the row
     * AppsAdapter.onCreateViewHolder inflates for each app.
     */
    public static final class Layouts {
        public static final int activity_floating_icon = R.layout.activity_floating_icon;
        public static final int activity_permissions_for_floating_icon = R.layout.activity_permissions_for_floating_icon;
        public static final int app_list_item = R.layout.app_list_item;
        public static final int top_icon_layout = R.layout.top_icon_layout;
        public static final int top_icon_trash_layout = R.layout.top_icon_trash_layout;
    }

    /**
     * View ids found inside those layouts; app_icon, app_label and app_checkbox are looked up once
     * per row in AppsAdapter.AppViewHolder.
     */
    public static final class Ids {
        public static final int accessibility_service_item_text_view = R.id.accessibility_service_item_text_view;
        public static final int app_checkbox = R.id.app_checkbox;
        public static final int app_icon = R.id.app_icon;
        public static final int app_label = R.id.app_label;
        public static final int apps_list_for_floating_icon = R.id.apps_list_for_floating_icon;
        public static final int background = R.id.background;
        public static final int cancel_button = R.id.cancel_button;
        public static final int choose_all_apps_checkbox = R.id.choose_all_apps_checkbox;
        public static final int next_button = R.id.next_button;
        public static final int privacy_policy_text_view = R.id.privacy_policy_text_view;
        public static final int progress_bar = R.id.progress_bar;
        public static final int show_floating_icon_switch = R.id.show_floating_icon_switch;
        public static final int show_in_text_view = R.id.show_in_text_view;
        public static final int toolbar = R.id.toolbar;
        public static final int top_icon_image_view = R.id.top_icon_image_view;
        public static final int touch_image_view = R.id.touch_image_view;
        public static final int trash_image_view = R.id.trash_image_view;
    }

    /**
     * Text ids; restart_app_message and restart_app_action are the text and button of the snackbar
     * ProcessPhoenixActivity.restartApp shows.
     */
    public static final class Strings {
        public static final int floating_icon = R.string.floating_icon;
        public static final int grant_usage_access_permission_dialog_message = R.string.grant_usage_access_permission_dialog_message;
        public static final int grant_usage_access_permission_dialog_title = R.string.grant_usage_access_permission_dialog_title;
        public static final int no_usage_stats_activity_toast = R.string.no_usage_stats_activity_toast;
        public static final int ochat_privacy_policy = R.string.ochat_privacy_policy;
        public static final int permissions_activity_title = R.string.permissions_activity_title;
        public static final int restart_app_action = R.string.restart_app_action;
        public static final int restart_app_message = R.string.restart_app_message;
    }

    /**
     * Drawable ids; green_square_stroke_shape is the background the permissions screen blinks on
     * its accessibility item while resumed.
     */
    public static final class Drawables {
        public static final int green_square_stroke_shape = R.drawable.green_square_stroke_shape;
        public static final int ic_clear_white = R.drawable.ic_clear_white;
        public static final int ic_trash = R.drawable.ic_trash;
        public static final int top_icon = R.drawable.top_icon;
        public static final int top_icon_pressed = R.drawable.top_icon_pressed;
    }

    /**
     * Style id of the app's AppCompat dialog theme.
     */
    public static final class Styles {
        public static final int OchatCustomAppCompatDialogStyleTheme = R.style.OchatCustomAppCompatDialogStyleTheme;
    }

    /**
     * Height and width of the floating icon's layout, as dimension resource ids that still have to
     * be resolved to pixels.
     */
    public static final class Dimens {
        public static final int top_icon_layout_height = R.dimen.top_icon_layout_height;
        public static final int top_icon_layout_width = R.dimen.top_icon_layout_width;
    }

    /**
     * Raw resource holding the Roboto Medium font file.
     */
    public static final class Raw {
        public static final int roboto_medium = R.raw.roboto_medium;
    }

    /**
     * Icon types of the chat apps. Each is a colour resource: it is the background drawn behind a
     * shared smiley.
     */
    public static final class IconResources {
        public static final int im_default = R.color.im_default;
    }
}
