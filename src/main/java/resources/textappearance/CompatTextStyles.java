/*
 * Fixed integer identifiers for compat styles: notification text appearances for the base text,
 * info, second line, time and title, plus widget styles for notification action containers, action
 * text and the coordinator layout.
 */
package resources.textappearance;

public final class CompatTextStyles {

    public static final int TextAppearance_Compat_Notification = 2131689827;

    public static final int TextAppearance_Compat_Notification_Info = 2131689828;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131689829;

    public static final int TextAppearance_Compat_Notification_Time = 2131689830;

    public static final int TextAppearance_Compat_Notification_Title = 2131689831;

    public static final int Widget_Compat_NotificationActionContainer = 2131690064;

    public static final int Widget_Compat_NotificationActionText = 2131690065;

    public static final int Widget_Support_CoordinatorLayout = 2131690191;

}
