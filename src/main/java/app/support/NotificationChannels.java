/*
 * Defines and registers the app's Android notification channels for change alerts, urgent alerts,
 * website-down, service, master-password, problem and import/export notices. Static factory
 * methods each set one channel's id, importance, sound, lights, vibration and group, and instance
 * methods register them through NotificationManager. Ids and names of ringtone-specific channels
 * come from three RingtoneLabel templates. ensureChannelFor and getChannelSound keep the default
 * change channel matched to the configured ringtone and remove older default channels.
 * deleteUnusedSoundChannels drops per-ringtone channels that no longer match a configured alert
 * tone.
 */
package app.support;

import app.encryptedprefs.RingtoneLabel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationChannels {
    
    // RingtoneLabel 1: our default for changes, there can be ONLY ONE!
    public final RingtoneLabel defaultChannel = new RingtoneLabel("change_alert_default_{0}", "Change Alert", SILENCE_CHANNEL,
            CHANGE_ALERT_DEFAULT);
    
    // RingtoneLabel 2: one channel per ringtone, id and name from the RingtoneLabel.
    public final RingtoneLabel soundChannel = new RingtoneLabel("change_alert_sound_{0}", "Change Alert ({0})", SILENCE_CHANNEL,
            CHANGE_ALERT_DEFAULT);
    
    // RingtoneLabel 3: urgent channels, one per ringtone.
    public final RingtoneLabel urgentChannel = new RingtoneLabel("urgent_change_alert_sound_{0}", "Urgent Change Alert ({0})", null,
            CHANGE_ALERT_DEFAULT_URGENT);
    
    /**
     * Static, so it is shared by every instance for the whole process. createPersistentChannelOnce
     * and createAllChannels both set it and both read it to avoid registering the persistent
     * channel again.
     */
    public static boolean channelsCreated;
    private static final String PERSISTENT_CHANNEL = "persistent_notification";
    private static final String MASTER_PASSWORD_CHANNEL = "master_password_request";
    private static final String IMPORT_EXPORT_CHANNEL = "import_export";
    private static final String PROBLEM_CHANNEL = "problematic_alerts";
    private static final String CHANGE_ALERT_GROUP = "change_alert";
    private static final String CHANGE_ALERT_GROUP_URGENT = "urgent_change_alert";
    /**
     * Id of an older single change channel; createAllChannels deletes it before registering the
     * current set.
     */
    private static final String LEGACY_CHANGE_ALERT_CHANNEL = "change_alert";
    /**
     * Also the prefix ensureChannelFor passes to deleteStaleChannels, so every channel id starting
     * with it is removed except the current default id.
     */
    private static final String CHANGE_ALERT_DEFAULT = "change_alert_default";
    /**
     * Shares its string with CHANGE_ALERT_GROUP_URGENT; NotificationManager keeps channel ids and
     * group ids apart.
     */
    private static final String CHANGE_ALERT_DEFAULT_URGENT = "urgent_change_alert";
    private static final String SILENCE_CHANNEL = "change_alert_silent";
    private static final String URGENT_CHANNEL = "website_down";
    public final Context context;
    
    /**
     * Id of the default change channel last built by createChangeChannelFor. ensureChannelFor
     * compares against it to skip the manager lookup.
     */
    public String lastChannelId;
    
    public NotificationChannels(Context context) {
        this.context = context;
    }
    
    public static NotificationChannel createImportExportChannel() {
        NotificationChannel c = new NotificationChannel(IMPORT_EXPORT_CHANNEL, "Import/Export notification", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("When files are imported or exported.");
        c.enableVibration(true);
        c.enableLights(false);
        c.setShowBadge(true);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return c;
    }
    
    public static NotificationChannel createMasterPasswordChannel() {
        NotificationChannel c = new NotificationChannel(MASTER_PASSWORD_CHANNEL, "Master Password Needed", NotificationManager.IMPORTANCE_LOW);
        c.setDescription("In case you set a master password and you need to enter it for checks to take place.");
        c.enableVibration(false);
        c.enableLights(false);
        c.setShowBadge(true);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return c;
    }
    
    public static NotificationChannel createPersistentChannel() {
        // Minimum importance, no sound, no badge and secret lock-screen visibility keep the
        // persistent service notice as unobtrusive as these settings allow.
        NotificationChannel c = new NotificationChannel(PERSISTENT_CHANNEL, "Service (hide/disallow me)", NotificationManager.IMPORTANCE_MIN);
        c.setDescription("You can hide/turn off this notification. Web Alert still works. However do not swipe this notification away.");
        c.enableVibration(false);
        c.enableLights(false);
        c.setShowBadge(false);
        c.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        return c;
    }
    
    public static NotificationChannel createProblemChannel() {
        NotificationChannel c = new NotificationChannel(PROBLEM_CHANNEL, "Problematic Alerts", NotificationManager.IMPORTANCE_LOW);
        c.setDescription("Reports which alerts are not checking properly anymore.");
        c.enableVibration(false);
        c.enableLights(false);
        c.setShowBadge(true);
        c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        return c;
    }
    
    public static NotificationChannel createSilentChannel() {
        // Low importance and a null sound give change notifications without audio; the channel
        // belongs to the change alert group.
        NotificationChannel channel = new NotificationChannel(SILENCE_CHANNEL, "Change Alert (silent)", NotificationManager.IMPORTANCE_LOW);
        channel.setGroup(CHANGE_ALERT_GROUP);
        channel.setDescription("Notify without sound When a website changes");
        channel.enableVibration(false);
        channel.setShowBadge(true);
        AudioAttributes audio = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED).build();
        channel.setSound(null, audio);
        return channel;
    }
    
    /**
     * Vibration and light settings are read from AppSettings when the channel is built. Android
     * keeps a channel's user-facing settings once it exists, so later settings changes reach only
     * channels created afterwards.
     */
    public static NotificationChannel createChangeChannel(AppSettings settings, CharSequence name, String channelId, Uri sound) {
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("When a website changes");
        channel.enableVibration(settings.isNewMessageVibrate());
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setGroup(CHANGE_ALERT_GROUP);

        channel.enableLights(settings.isLedEnabled());
        // The light color is set only when one is configured; otherwise the platform default
        // stays.
        if (settings.getLedColor() != null) {
            channel.setLightColor(settings.getLedColor());
        }
        
        AudioAttributes audio = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
        
        channel.setSound(sound, audio);
        return channel;
    }
    
    public static NotificationChannel createUrgentChannel(AppSettings settings) {
        return createUrgentChannelWithSound(settings, "Urgent Change Alert", CHANGE_ALERT_DEFAULT_URGENT,
                settings.getNotificationRingtone());
    }
    
    /**
     * High importance, bypassDnd, and alarm usage on the alarm stream are what set urgent channels
     * apart from ordinary change channels.
     */
    public static NotificationChannel createUrgentChannelWithSound(AppSettings settings, CharSequence name, String channelId, Uri sound) {
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("When a website changes and you marked the alert to interrupt in do not disturb mode");
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setBypassDnd(true);
        channel.setGroup(CHANGE_ALERT_GROUP_URGENT);
        
        AudioAttributes audio = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM).setLegacyStreamType(AudioManager.STREAM_ALARM).build();
        
        channel.setSound(sound, audio);
        return channel;
    }
    
    /**
     * Low importance with the notification ringtone and a yellow light, and no group.
     */
    public static NotificationChannel createWebsiteDownChannel(AppSettings settings) {
        NotificationChannel channel = new NotificationChannel(URGENT_CHANNEL, "Website Down Alert", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("When the website seems unreachable from your client.");
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setLightColor(Color.YELLOW);
        
        AudioAttributes audio = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
        
        channel.setSound(settings.getNotificationRingtone(), audio);
        return channel;
    }
    
    /**
     * Registers only the persistent channel, for code that needs it before the full set. It does
     * nothing below API 26 or once either method here has set channelsCreated.
     */
    public static void createPersistentChannelOnce(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (channelsCreated) {
            return;
        }
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        notificationManager.createNotificationChannel(createPersistentChannel());
        channelsCreated = true;
    }
    
    /**
     * Takes both id and name from the current ringtone and records the id in lastChannelId. A new
     * ringtone therefore yields a new channel instead of trying to change an existing channel's
     * sound.
     */
    public final NotificationChannel createChangeChannelFor(AppSettings settings) {
        Uri sound = settings.getNotificationRingtone();
        String channelId = defaultChannel.describe(sound);
        String channelName = defaultChannel.describeRingtone(context, sound);
        lastChannelId = channelId;
        return createChangeChannel(settings, channelName, channelId, sound);
    }
    
    /**
     * Returns null only when the notification service is unavailable; callers use that to fall
     * back to a fixed channel id.
     */
    public final NotificationChannel createChannel(NotificationChannel channel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        
        notificationManager.createNotificationChannel(channel);
        return channel;
    }
    
    public void createAllChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        
        AppSettings settings = AppSettings.getInstance(context);
        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(createChangeChannelFor(settings));
        // Once channelsCreated is set, the persistent channel is already registered and is left
        // out.
        if (!channelsCreated) {
            channels.add(createPersistentChannel());
        }
        channels.add(createProblemChannel());
        channels.add(createMasterPasswordChannel());
        channels.add(createImportExportChannel());
        
        // Groups are registered before the channel list because a channel that names a group needs
        // that group to exist.
        NotificationChannelGroup group = new NotificationChannelGroup(CHANGE_ALERT_GROUP, "Change Alerts");
        notificationManager.createNotificationChannelGroup(group);

        // The urgent group and the silent, urgent and website-down channels are added only when
        // pro is unlocked.
        if (settings.isProUnlocked()) {
            NotificationChannelGroup groupUrgent = new NotificationChannelGroup(CHANGE_ALERT_GROUP_URGENT, "Urgent Change Alerts");
            notificationManager.createNotificationChannelGroup(groupUrgent);
            channels.add(createSilentChannel());
            channels.add(createUrgentChannel(settings));
            channels.add(createWebsiteDownChannel(settings));
        }

        // The older channel id is removed before the current list is registered in a single call.
        notificationManager.deleteNotificationChannel(LEGACY_CHANGE_ALERT_CHANNEL);
        notificationManager.createNotificationChannels(channels);
        channelsCreated = true;
    }
    
    public String channelIdFor(Uri ringtone, AppSettings settings, boolean urgent) {
        return urgent ? urgentChannelIdFor(ringtone, settings) : channelIdForSound(ringtone, settings);
    }
    
    /**
     * When describeRingtone returns null, the id is returned without creating a channel. Otherwise
     * the channel is registered again on every call, and CHANGE_ALERT_DEFAULT is returned if the
     * manager is unavailable.
     */
    public final String channelIdForSound(Uri ringtone, AppSettings settings) {
        String name = soundChannel.describeRingtone(context, ringtone);
        String channelId = soundChannel.describe(ringtone);
        
        if (name == null) {
            return channelId;
        }
        
        return createChannel(createChangeChannel(settings, name, channelId, ringtone)) == null ? CHANGE_ALERT_DEFAULT : channelId;
    }
    
    public String urgentChannelIdFor(Uri ringtone, AppSettings settings) {
        String name = urgentChannel.describeRingtone(context, ringtone);
        String channelId = urgentChannel.describe(ringtone);
        
        if (name == null) {
            return channelId;
        }
        
        // An empty ringtone string becomes null, so the urgent channel is created with no sound
        // rather than with an empty URI.
        if (ringtone != null && ringtone.toString().isEmpty()) {
            ringtone = null;
        }
        
        return createChannel(createUrgentChannelWithSound(settings, name, channelId, ringtone)) == null ? CHANGE_ALERT_DEFAULT_URGENT
                : channelId;
    }
    
    /**
     * Removes every channel whose id starts with prefix, except the id to keep. For example, with
     * prefix change_alert_default and keep id K, a channel named change_alert_default is deleted
     * and K stays; each deleted id is printed to standard output.
     */
    public final void deleteStaleChannels(NotificationManager notificationManager, String prefix, String channelIdIBeLeave) {
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            String channelId = channel.getId();
            if (channelId.startsWith(prefix) && !channelId.equals(channelIdIBeLeave)) {
                notificationManager.deleteNotificationChannel(channelId);
                System.out.println("DELETED CHANNEL: " + channelId);
            }
        }
    }
    
    /**
     * Deletes sound channels whose ringtone is no longer among the alert tones.
     */
    public void deleteUnusedSoundChannels(AppSettings settings) {
        // Does nothing below API 26 or without pro, the cases in which createAllChannels adds no
        // urgent channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (!settings.isProUnlocked()) {
            return;
        }
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        List<NotificationChannel> channels = new ArrayList<>();
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            String channelId = channel.getId();
            // Only per-ringtone sound and urgent-sound channels are candidates here; the default,
            // silent and fixed channels are never touched.
            if (!channelId.startsWith("change_alert_sound_") && !channelId.startsWith("urgent_change_alert_sound_")) {
                continue;
            }
            channels.add(channel);
        }
        if (channels.isEmpty()) {
            return;
        }
        
        Set<String> uris = settings.getAlertTones();
        Set<String> canDelete = new HashSet<>();
        // Each configured alert tone keeps both the sound id and the urgent id it maps to.
        for (String uriString : uris) {
            Uri uri = Uri.parse(uriString);
            canDelete.add(soundChannel.describe(uri));
            canDelete.add(urgentChannel.describe(uri));
        }
        for (NotificationChannel channel : channels) {
            if (canDelete.contains(channel.getId())) {
                continue;
            }
            // A channel whose id matches no tone is still kept when its stored sound URI string is
            // one of the alert tones.
            Uri sound = channel.getSound();
            if (sound != null && uris.contains(sound.toString())) {
                continue;
            }
            notificationManager.deleteNotificationChannel(channel.getId());
        }
    }
    
    /**
     * When the id derived from the current ringtone equals lastChannelId, no manager call is made.
     * Otherwise, on API 26 and above, the channel is created only if the system lacks it, after
     * older ids with the default prefix are deleted. If the channel already exists, lastChannelId
     * stays unchanged, so the lookup repeats on later calls.
     */
    public String ensureChannelFor(AppSettings settings) {
        Uri sound = settings.getNotificationRingtone();
        String channelId = defaultChannel.describe(sound);
        if (channelId.equals(lastChannelId)) {
            return channelId;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel existing = notificationManager.getNotificationChannel(channelId);
            if (existing == null) {
                deleteStaleChannels(notificationManager, CHANGE_ALERT_DEFAULT, channelId);
                notificationManager.createNotificationChannel(createChangeChannelFor(settings));
            }
            return channelId;
        }
        return channelId;
    }
    
    /**
     * true selects the urgent-sound template, false the ordinary per-ringtone template.
     */
    public RingtoneLabel getSoundChannel(boolean urgent) {
        return urgent ? urgentChannel : soundChannel;
    }
    
    public RingtoneLabel getDefaultSoundChannel() {
        return defaultChannel;
    }
    
    /**
     * Returns Uri.EMPTY when the id equals the silent channel id and the settings ringtone below
     * API 26. Otherwise it returns the sound the system stores for the channel, which includes any
     * change the user made in system settings.
     */
    public Uri getChannelSound(AppSettings settings) {
        String channelId = ensureChannelFor(settings);
        if (SILENCE_CHANNEL.equals(channelId)) {
            return Uri.EMPTY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return settings.getNotificationRingtone();
        }
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        return channel.getSound();
    }

}
