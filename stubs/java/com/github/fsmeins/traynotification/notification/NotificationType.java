package com.github.fsmeins.traynotification.notification;

/**
 * Stand-in for the enum of the tray-notification library, which no registry serves: only the
 * constants the program uses. The notifications themselves are shown through ControlsFX by
 * mp3tag.dialogHandler.StaticNotificationHandler.
 */
public enum NotificationType {
    INFORMATION, SUCCESS, WARNING, ERROR
}
