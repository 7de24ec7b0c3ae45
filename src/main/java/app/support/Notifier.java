/*
 * Posts, updates and cancels every Android notification the app shows: page changes, unreachable
 * pages, a summary of failing jobs, import and export progress, the master password request and
 * the persistent service notice. A single shared instance tracks two ordered job sets, jobs with a
 * shown change and jobs with a problem. Both sets are saved as comma-separated id lists in the
 * shared preferences and read back when a job provider is given. Any change to either set also
 * refreshes the launcher badge, which counts the notifiable jobs in both sets together. Change
 * notifications are assembled on the calling thread, then handed through the main looper to an
 * AsyncTask that renders the diff preview off the main thread and posts the result.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.store.JobProvider;
import app.store.JobStore;
import app.store.Snapshot;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.jobs.DiffJobResult;
import app.jobs.JobResult;
import app.util.CsvWriter;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

import me.weltevo.R;
import me.weltevo.activity.ChangesActivity;
import me.weltevo.activity.ImportActivity;
import me.weltevo.activity.JobsActivity;
import me.weltevo.android.DiffMarkup;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.Difference;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobSelector;
import me.weltevo.jobs.UnseenChanges;
import me.weltevo.jobs.UnseenChangesStore;
import me.weltevo.scheduler.TimePeriod;
import me.weltevo.service.AppEventReceiver;
import me.weltevo.service.CheckerService;

import androidx.core.app.NotificationCompat;
import me.leolin.shortcutbadger.ShortcutBadger;

public class Notifier {

	/**
	 * Shared instance created lazily by getInstance with double-checked locking; volatile so that
	 * a thread passing the unsynchronized null check sees a fully built object.
	 */
	public static volatile Notifier instance;
	/**
	 * Channel helper used by configureAlert and buildChangeNotification to pick or create a
	 * channel that matches the alert tone.
	 */
	public final NotificationChannels channels;

	/**
	 * Moves the "nf_xp_news" counter from 0 to 1 only; a missing key (read as -1) or any other
	 * value is left as it is.
	 */
	public static void markXpNewsShown( Context ctx ) {
		final SharedPreferences sp = AppSettings.getInstance( ctx ).getPrefs();
		if( sp.getInt( "nf_xp_news", -1 ) == 0 )
			sp.edit().putInt( "nf_xp_news", 1 ).apply();

	}

	/**
	 * Raises the "nf_xp_news" counter to 5 when it is below 5, including when the key is missing
	 * (-1); values of 5 or more stay unchanged.
	 */
	public static void markXpNewsAcknowledged( Context ctx ) {
		final SharedPreferences sp = AppSettings.getInstance( ctx ).getPrefs();
		if( sp.getInt( "nf_xp_news", -1 ) < 5 )
			sp.edit().putInt( "nf_xp_news", 5 ).apply();
	}

	/**
	 * Application context, replaced on every getInstance call; the application context is used
	 * instead of the caller's, so the shared instance does not hold on to an activity.
	 */
	public Context ctx;

	/** jobs with notified changes and jobs with notified problems */
	public final Set<Job> changeJobs = new LinkedHashSet<>(), problemJobs = new LinkedHashSet<>();
	/**
	 * Creates the channels before anything is posted, and applies the saved language first so that
	 * resource strings use the chosen locale. With a null provider the tracked sets stay empty
	 * until getInstance is called later with a provider.
	 */
	public Notifier( Context ctx, JobProvider jobs ) {
		this.ctx = ctx.getApplicationContext();
		this.channels = new NotificationChannels( ctx );

		final AppSettings s = getSettings();
		s.applySavedLanguage( ctx );

		// ensure all channels are created
		new NotificationChannels( ctx ).createAllChannels();

		if( jobs != null )
			restoreState( jobs );
	}

	/**
	 * Removes the per-job notification posted by showUnreachableNotification, which uses the tag
	 * "unreachable" and the job id.
	 */
	public void cancelUnreachable( Job job ) {
		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.cancel( "unreachable", job.getId() );
	}

	/**
	 * Each set is checked under its own lock, and never both at once, so a caller that holds one
	 * set's lock cannot deadlock here.
	 */
	public boolean isNotified( Job job ) {
		synchronized( problemJobs ) {
			if( problemJobs.contains( job ) ) return true;
		}

		synchronized( changeJobs ) {
			if( changeJobs.contains( job ) ) return true;
		}

		return false;
	}

	/**
	 * Becomes true after the first restoreState, so getInstance restores the saved sets only once.
	 */
	public boolean loaded;
	/**
	 * Adds the saved sets to whatever is already tracked rather than replacing it; being sets,
	 * re-adding a job has no effect. The changes and the problems are restored one after the
	 * other, each under its own lock.
	 */
	public final void restoreState( JobProvider jobs ) {
		Set<Job> tmp = loadJobs( jobs, "nf_changes" );

		synchronized( changeJobs ) {
			changeJobs.addAll( tmp );
		}

		tmp = loadJobs( jobs, "nf_problems" );

		synchronized( problemJobs ) {
			problemJobs.addAll( tmp );
		}

		this.loaded = true;
	}

	/**
	 * Loads a set of {@link Job}s from a setting
	 * 
	 * @param jobs
	 *            provides the jobs by id
	 * @param key
	 *            the preference key where the set is stored
	 * @return the read job set
	 */
	public final Set<Job> loadJobs( JobProvider jobs, String key ) {
		final Set<Job> res = new LinkedHashSet<>();
		// Any failure (a null provider, an unparsable string or an id that is not a number) is
		// logged and the jobs collected up to that point are returned, so callers always receive a
		// set and never an exception.
		try {
			if( jobs == null ) throw new IllegalArgumentException( "jobp == null" );

			final String current = getPrefs().getString( key, null );
			if( current == null ) return res;

			final String[] ids;
			try {
				// The value is one CSV row, for example "3,7"; jobs 3 and 7 are added when the
				// provider finds them, and ids with no job are skipped.
				ids = new CsvWriter( ",", '"' ).parseRow( current );
			} catch( Throwable ex ) {
				throw new RuntimeException( "failed parsing " + current );
			}
			for( String id : ids ) {
				final Job job = jobs.findJobById( Integer.parseInt( id ) );
				if( job != null ) res.add( job );
			}
		} catch( Throwable t ) {
			Logger2.logError( 26988128901628289L, "notifier-load-" + key, t );
		}
		return res;
	}

	/**
	 * Keeps only the application context of the new caller.
	 */
	public void setContext( Context ctx ) {
		this.ctx = ctx.getApplicationContext();
	}

	public void refresh() {
		updateProblemNotification();
	}

	/**
	 * Extras key under which buildChangeNotification stores the final URL of the checked page.
	 */
	public final String extraUrlKey = "com.joaomgcd.join.EXTRA_NOTIFICATION_URL";


	/**
	 * The first call with a non-null provider restores the saved sets; later calls only refresh
	 * the context, unless no provider has been given yet. Restoring is done under the class lock,
	 * so two callers cannot both see loaded as false and restore at the same time.
	 */
	public static Notifier getInstance( Context ctx, JobProvider jobs ) {
		if( instance == null ) synchronized( Notifier.class ) {
			if( instance == null ) {
				instance = new Notifier( ctx, jobs );
			} else {
				instance.setContext( ctx );
				if( jobs != null && !instance.loaded )
	                instance.restoreState( jobs );
			}
		} else {
			instance.setContext( ctx );
			synchronized( Notifier.class ) {
				if( jobs != null && !instance.loaded )
	                instance.restoreState( jobs );
			}
		}
		return instance;
	}

	/**
	 * A job counts only when it has no deadline, is active and asks for change notifications; for
	 * example, a deactivated job never counts toward the badge or the problem summary.
	 */
	public final boolean isNotifiable( Job job ) {
		return !job.hasDeadline() && !job.getDeactivated() && job.getNotificationOnChange();
	}

	/**
	 * From API 23 the PendingIntent is immutable. The request code lets the caller keep apart
	 * PendingIntents whose intents would otherwise match, such as one per job id.
	 */
	@SuppressLint("UnspecifiedImmutableFlag")
	public static PendingIntent activityPendingIntent( Context ctx2, int requestCode, Intent intent ) {
		final int flag;
		if( Build.VERSION.SDK_INT >= 23 ) {
			flag = PendingIntent.FLAG_IMMUTABLE;
		} else flag = 0;
		return PendingIntent.getActivity( ctx2, requestCode, intent, flag );
	}

	public final AppSettings getSettings() {
		return AppSettings.getInstance( ctx );
	}

	public final SharedPreferences getPrefs() {
		return getSettings().getPrefs();
	}

	/**
	 * Cache shared by all instances, filled by loadBigIcon.
	 */
	public static Bitmap bigIcon;

	/**
	 * Decodes the large icon once and scales it to the platform's large-icon size. If scaling
	 * fails, the unscaled bitmap is cached instead; if decoding fails, null is returned.
	 */
	public static Bitmap loadBigIcon( Context ctx2 ) {
		if( bigIcon != null ) return bigIcon;
		try {
			final Bitmap big = BitmapFactory.decodeResource( ctx2.getResources(), R.drawable.notification_big );
			final Bitmap b;
			try {
				b = Bitmap.createScaledBitmap( big,
						ctx2.getResources().getDimensionPixelSize( android.R.dimen.notification_large_icon_width ),
						ctx2.getResources().getDimensionPixelSize( android.R.dimen.notification_large_icon_height ), true );
			} catch( Throwable t ) {
				Logger2.logError( 8572226211L, "scalingicon", t );
				return bigIcon = big;
			}

			return bigIcon = b;
		} catch( Throwable t ) {
			Logger2.logError( 3486389342L, "loading-icon", t );
			return null;
		}
	}

	/**
	 * Synchronized on the class, which also serializes the unsynchronized cache fill in
	 * loadBigIcon. The gray variant is a new bitmap made on every call, while the cached one stays
	 * in color; if the conversion fails, the color icon is returned.
	 */
	public static synchronized Bitmap getLargeIcon( boolean gray, Context ctx2 ) {
		Bitmap ret = loadBigIcon( ctx2 );

		if( gray ) {
			try {
				ret = toGrayscale( ret );
			} catch( Throwable t ) {
				Logger2.logError( 3427768923L, "big-icon", t );
			}
		}

		return ret;
	}


	/**
	 * Draws the source onto a new ARGB_8888 bitmap of the same size through a color filter with
	 * saturation 0, which removes all color while keeping brightness and alpha; a null source
	 * gives null.
	 */
	public static Bitmap toGrayscale( Bitmap bmpOriginal ) {
		if( bmpOriginal == null ) return null;
		final int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		final Bitmap bmpGrayscale = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		final Canvas c = new Canvas( bmpGrayscale );
		final Paint paint = new Paint();
		final ColorMatrix cm = new ColorMatrix();
		cm.setSaturation( 0 );
		final ColorMatrixColorFilter f = new ColorMatrixColorFilter( cm );
		paint.setColorFilter( f );
		c.drawBitmap( bmpOriginal, 0, 0, paint );
		return bmpGrayscale;
	}

	/**
	 * The summary is rebuilt only when the job really was in the set, which avoids needless saving
	 * and reposting.
	 */
	public void removeProblemJob( Job job ) {
		boolean removed;
		synchronized( problemJobs ) {
			removed = problemJobs.remove( job );
		}
		if( removed ) updateProblemNotification();

	}

	public void cancelExport( int id ) {
		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.cancel( "export", id );
	}

	/**
	 * Works on a copy taken under the lock, so saving, the badge update and the notification build
	 * run without holding problemJobs. The full set is saved, including jobs that are not
	 * notifiable.
	 */
	public void updateProblemNotification() {
		final Collection<Job> problematic;
		synchronized( problemJobs ) {
			problematic = new ArrayList<>( problemJobs );
		}

		saveJobs( "nf_problems", problematic );

		updateBadgeCount();

		final CharSequence text;
		final List<Job> notifiableProblems = new ArrayList<>( problematic.size() );

		// Only notifiable jobs with a non-empty name are listed and counted. For example, jobs
		// "A", a deactivated "B" and "50% off" give the text "A, 50％ off" and a count of 2.
		if( problematic.isEmpty() ) text = null;
		else {
			final StringBuilder sb = new StringBuilder( 32 );
			for( Job job : problematic ) {
				if( isNotifiable( job ) ) {
					if( StringUtils.isEmpty( job.getName() ) ) continue;

					notifiableProblems.add( job );
					if( sb.length() != 0 ) sb.append( ", " );

					sb.append( escapePercent( job.getName() ) );
				}
			}
			text = sb;
		}

		// When no job qualifies, the fixed id 100102 is cancelled, so an earlier summary
		// disappears once the last listed job is fixed.
		if( notifiableProblems.size() > 0 ) {
			final String title = MessageFormat.format( ctx.getString( R.string.notification_errors_title ), notifiableProblems.size() );
			final NotificationCompat.Builder b = createBuilder( title, text, 100102, false, true );

			b.setChannelId( "problematic_alerts" );
			// Only the first posting alerts; later refreshes of the same id update silently.
			b.setOnlyAlertOnce( true );
			b.setCategory( Notification.CATEGORY_ERROR );
			b.setPriority( Notification.PRIORITY_LOW );

			// action disable
			if( getSettings().getPrefs().getBoolean( "pref_notification_actions", true ) ) {
				final String disabledStr = ctx.getString( R.string.notification_action_disable_them );
				final int[] ids = TextUtils2.toIntArray( JobSelector.collectIds( notifiableProblems ) );
				addJobAction( ctx, b, R.drawable.ic_nochecks, disabledStr, 9, ids );

				final String muteStr = ctx.getString( R.string.notification_action_errors_mute );
				addJobAction( ctx, b, R.drawable.mute, muteStr, 11, ids );
			}

			final Notification n = b.build();

			final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
			man.notify( 100102, n );
		} else {
			final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
			man.cancel( 100102 );
		}
	}

	/**
	 * The "export" tag keeps these apart from the notifications posted with a plain id; the
	 * percentage is shown with the full-width percent sign, for example "42％".
	 */
	public void showExportProgress( int id, int percent ) {
		final NotificationCompat.Builder b = createImportExportBuilder( R.string.export_notification_progress_title, percent );

		b.setContentText( percent + "\uff05" );
		b.setTicker( ctx.getString( R.string.export_notification_progress_ticker ) );

		final Notification n = b.build();
		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( "export", id, n );
	}

	public void showExportFinished( int id, File f ) {
		final NotificationCompat.Builder b = createImportExportBuilder( R.string.export_notification_finished_title, 100 );

		// The file is shared through the FileProvider content URI with a read grant, rather than
		// through a raw file path.
		final Uri furi = FileProvider.getUriForFile( ctx, "me.weltevo.fileprovider", f );

		final Intent intent = new Intent();
		intent.setAction( Intent.ACTION_SEND );
		intent.setDataAndType( furi, "application/octet-stream" );
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

		intent.putExtra( Intent.EXTRA_STREAM, furi );

		final Intent ch = Intent.createChooser( intent, ctx.getString( R.string.export_select_app ) );
		ch.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// From API 24 the chooser leaves out this app's own ImportActivity, so the export cannot
		// be sent back into the app.
		if( Build.VERSION.SDK_INT >= 24 )
			ch.putExtra( Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[] { new ComponentName( ctx, ImportActivity.class ) } );

		// The export id doubles as the request code, so two finished exports keep separate
		// PendingIntents.
		b.setContentIntent( activityPendingIntent( ctx, id, ch ) );

		final String msg = ctx.getString( R.string.export_notification_text );

		b.setOngoing( false );
		// A progress of 0 of 0, not indeterminate, removes the progress bar that the builder set
		// up.
		b.setProgress( 0, 0, false );
		b.setContentText( msg );

		b.setTicker( msg );
		b.setPriority( Notification.PRIORITY_MAX );
		final Notification n = b.build();

		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( "export", id, n );
	}

	/**
	 * Import progress is posted under the same "export" tag, with the export title, so an import
	 * and an export sharing an id replace each other's notification.
	 */
	public void showImportProgress( int id, int percent ) {
		final NotificationCompat.Builder b = createImportExportBuilder( R.string.export_notification_progress_title, percent );

		b.setContentText( percent + "\uff05" );
		b.setTicker( ctx.getText( R.string.import_notification_progress_ticker ) );

		final Notification n = b.build();
		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( "export", id, n );
	}

	public void showImportFinished( int id, int count ) {
		final NotificationCompat.Builder b = createImportExportBuilder( R.string.import_notification_finished_title, 100 );

		final Intent intent = new Intent( ctx, JobsActivity.class );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );

		// Fixed request code 100107, shared by all finished imports; each tap only opens the jobs
		// list.
		b.setContentIntent( activityPendingIntent( ctx, 100107, intent ) );

		final String msg = MessageFormat.format( ctx.getString( R.string.import_notification_finished_text ), count );

		b.setAutoCancel( true );

		b.setOngoing( false );
		b.setProgress( 0, 0, false );
		b.setContentText( msg );

		b.setTicker( msg );
		b.setPriority( Notification.PRIORITY_MAX );

		final Notification n = b.build();
		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( "export", id, n );
	}

	/**
	 * createBuilder is called with masterPassword true, so the tap intent carries the
	 * "request-master-key" extra; the fixed id 100101 is the one cancelMasterPasswordNotification
	 * removes.
	 */
	public void showMasterPasswordNotification() {
		final NotificationCompat.Builder b = createBuilder( ctx.getString( R.string.notification_masterpassword_title ), ctx
				.getString( R.string.notification_masterpassword_text ), 100101, true, true );
		b.setChannelId( "master_password_request" );

		b.setCategory( Notification.CATEGORY_ERROR );
		b.setPriority( Notification.PRIORITY_DEFAULT );
		b.setLocalOnly( true );
		final Notification n = b.build();

		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( 100101, n );
	}

	public void cancelMasterPasswordNotification() {
		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.cancel( 100101 );

	}

	/**
	 * The union removes duplicates, so a job in both sets counts once. For example, changes {A, B}
	 * and problems {B, C}, with C deactivated, give a badge of 2.
	 */
	public void updateBadgeCount() {
		final HashSet<Job> all;
		synchronized( changeJobs ) {
			all = new HashSet<>( changeJobs );
		}
		synchronized( problemJobs ) {
			all.addAll( problemJobs );
		}

		int count = 0;
		for( Job job : all ) {
			if( isNotifiable( job ) )
				count++;
		}
		try {
			updateBadge( ctx, count );
		} catch( Throwable t ) {
			Logger2.logError( 267726525289L, "badge", t );
		}
	}

	/**
	 * Any exception from the badge library is ignored.
	 */
	public static void updateBadge( Context ctx2, int count ) {
		try {
			ShortcutBadger.applyCount( ctx2, count );
		} catch( Exception e ) {}
	}

	/**
	 * Returns early when the job is already tracked, so the summary is rebuilt only for a newly
	 * added job.
	 */
	public void addProblemJob( Job job ) {
		final boolean isNew;
		synchronized( problemJobs ) {
			if( !problemJobs.add( job ) ) return;
			isNew = true;
		}
		if( isNew ) updateProblemNotification();
	}

	/**
	 * When the result has a summary it is added after a bullet, for example "<unreachable text> •
	 * <summary>".
	 */
	public void notifyUnreachable( JobResult job ) {
		final Job j = job.getJob();

		final String tmp = ctx.getString( R.string.checkresult_pageunreachable );
		final String text;
		final Object err = job.getSummary();
		if( err == null )
			text = tmp;
		else
			text = tmp + " \u2022 " + job.getSummary();

		showUnreachableNotification( j, text, job.getTimestamp(), false );
	}

	/**
	 * The set is saved and the badge refreshed only when the job was newly added. The lock on
	 * changeJobs is held meanwhile; updateBadgeCount takes it again, which is allowed because Java
	 * monitors are reentrant.
	 */
	public void addChangeJob( Job job, String pref ) {
		// keep track of all changes
		synchronized( changeJobs ) {
			if( changeJobs.add( job ) ) {
				saveJobs( pref, changeJobs );
				updateBadgeCount();
			}
		}
	}

	/**
	 * Synchronized on the instance, so concurrent saves of the two sets do not interleave their
	 * edits. apply() writes the preferences asynchronously, and failures are only logged.
	 */
	public final synchronized void saveJobs( String pref, Collection<Job> jobs ) {
		try {
			final Job[] joba = jobs.toArray( new Job[jobs.size()] );
			final String current = JobSelector.joinJobIds( joba );
			final SharedPreferences.Editor sp = getPrefs().edit();
			sp.putString( pref, current );
			sp.apply();
		} catch( Throwable t ) {
			Logger2.logError( 296296190289038L, "notifier-save-" + pref, t );
		}
	}

	/**
	 * Gives the inner task access to the notifier's current context.
	 */
	public static Context contextOf( Notifier notifier ) {
		return notifier.ctx;
	}

	/**
	 * Gives the inner task access to the settings of the notifier's context.
	 */
	public static AppSettings settingsOf( Notifier notifier ) {
		return notifier.getSettings();
	}

	/**
	 * Renders the change preview in the background and posts the change notification.
	 */
	public class ChangeNotificationTask extends AsyncTask<Void, Void, Void> implements Runnable {

		/**
		 * Receives a builder that is already fully set up; this task only adds the preview and the
		 * large icon, then posts it under the "change" tag with the given id.
		 */
		public ChangeNotificationTask( NotificationCompat.Builder b, Difference diff, String title, int id, int flags ) {
			this.builder = b;
			this.difference = diff;
			this.title = title;
			this.id = id;
			this.flags = flags;
		}

		public final NotificationCompat.Builder builder;
		public final Difference difference;
		public final String title;
		public final int id;
		/**
		 * Notification flags, such as FLAG_INSISTENT, OR-ed into the built notification just
		 * before posting.
		 */
		public int flags;
		/**
		 * Set from the UI night mode in onPreExecute and read by buildBigText on the worker
		 * thread.
		 */
		public volatile boolean darkTheme;

		@Override
		public void onPreExecute() {
			final int night = contextOf( Notifier.this ).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			// This runs on the main thread before doInBackground, which reads the volatile field.
			darkTheme = night == Configuration.UI_MODE_NIGHT_YES;
		}

		@Override
		@SuppressWarnings("deprecation")
		public Void doInBackground( Void... params ) {
			// The preview is rendered only when there is a difference and previews are enabled;
			// the large icon is added in every case, because icon building is work kept off the
			// main thread.
			if( difference != null && settingsOf( Notifier.this ).isNotificationPreview() ) buildBigText();

			final LargeIconFactory f = LargeIconFactory.getInstance( contextOf( Notifier.this ) );
			builder.setLargeIcon( f.buildIcon( id, false ) );

			return null;
		}

		@SuppressWarnings("deprecation")
		public final void buildBigText() {
			// A reverted change (identical texts) has no preview, so the style already set by
			// buildChangeNotification stays.
			if( difference.isIdentical() ) return;

			final NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
			big.setBigContentTitle( title );

			final DiffMarkup m = new DiffMarkup( difference );
			difference.normalizeWhitespace();
			// The difference is changed in place between normalizeWhitespace() and the trim, so the
			// rendered markup shows "％" (U+FF05) instead of '%'.
			difference.replaceInDiffs( "%", "\uff05" );
			m.computeTrim( DiffContextTrimmer.smallSettings );
			// Trimming to the small context settings comes before the plain text update and the
			// markup build, so that only the trimmed excerpt is rendered.
			m.updatePlainText();

			m.setDarkTheme( darkTheme );

			final CharSequence seq = m.buildMarkup( false );

			big.bigText( seq );
			// The same markup serves as both the collapsed text and the expanded big text.
			builder.setContentText( seq );
			builder.setStyle( big );
		}

		/**
		 * Runs after the per-job notification has been built and posted, so changing the shared
		 * builder here only affects the group summary. The summary uses the fixed id -1 under the
		 * "change" tag and opens the jobs list instead of the job's changes.
		 */
		public final void postGroupSummary( NotificationManager man ) {
			if( !settingsOf( Notifier.this ).isNotificationGrouped() ) return;

			builder.setLargeIcon( null );
			builder.setSound( null );
			builder.setAutoCancel( false );
			builder.setContentIntent( AppLinks.jobsPendingIntent( contextOf( Notifier.this ) ) );

			builder.setGroupSummary( true );
			builder.setSubText( null );

			man.notify( "change", -1, builder.build() );
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute( Void result ) {
			// Runs on the main thread after doInBackground, so the builder already holds the
			// preview and the icon.
			final Notification note = builder.build();
			note.flags = note.flags | flags;

			final NotificationManager man = (NotificationManager) contextOf( Notifier.this )
					.getSystemService( Context.NOTIFICATION_SERVICE );

			// If posting fails, for example because of a broken sound or channel, the user sees a
			// toast and the same notification is tried once more on the silent channel without
			// sound; a second failure is only logged.
			try {
				man.notify( "change", id, note );
			} catch( Exception e ) {
				Logger2.logError( 7777771L, "notify-failed", e );

				final Toast t = Toast.makeText( contextOf( Notifier.this ), "Notification problem: " + e, Toast.LENGTH_LONG );
				t.show();

				builder.setChannelId( "change_alert_silent" );
				builder.setSound( null );

				final Notification n = builder.build();

				try {
					man.notify( "change", id, n );
				} catch( Exception ee ) {
					Logger2.logError( 202005171445L, "notify-failed-entirely", ee );
				}
			}

			// Called even when both attempts failed, provided grouping is enabled.
			postGroupSummary( man );
		}

		@Override
		public void run() {
			execute();
		}
	}

	/**
	 * Each job gets its own notification, with the tag "unreachable" and the job id, in the same
	 * group as the change notifications. The restored flag is passed to configureAlert as its
	 * disabled argument, so a restored notification plays no sound.
	 */
	public final void showUnreachableNotification( final Job job, final String desc, long when, boolean restored ) {
		final String jobName = job.getName();
		final int jobId = job.getId();

		final PendingIntent pi = activityPendingIntent( ctx, jobId, new Intent( ctx, JobsActivity.class ) );

		final NotificationCompat.Builder b = new NotificationCompat.Builder( ctx, "website_down" );

		b.setAutoCancel( true );
		b.setContentIntent( pi );
		b.setContentTitle( jobName );
		b.setContentText( desc );

		b.setTicker( desc );

		applyStyle( b, true );
		b.setWhen( when );
		b.setOngoing( false );

		b.setGroup( "me.weltevo.CHANGE" );
		b.setGroupSummary( false );

		b.setOnlyAlertOnce( true );

		final String cat;
		// Jobs set to sound during quiet time or to keep alerting are raised to maximum priority
		// with the alarm category; all others get default priority with the error category.
		if( job.getSoundInSilentTime() || job.getEndlessNotification() ) {
			b.setPriority( Notification.PRIORITY_MAX );
			cat = Notification.CATEGORY_ALARM;
		} else {
			b.setPriority( Notification.PRIORITY_DEFAULT );
			cat = Notification.CATEGORY_ERROR;
		}
		b.setCategory( cat );

		final boolean sound = configureAlert( job, restored, b );
		final int color = Color.YELLOW;
		// Set after configureAlert, so yellow replaces any LED color that configureAlert set from
		// the settings.
		b.setLights( color, 1000, 800 );

		if( job.getErrorCount() > 0 ) b.setNumber( job.getErrorCount() );

		// Only jobs with unreachable notifications enabled get a mute action, with caller code 21
		// and this one job's id.
		if( job.getNotificationOnUnreachable() ) {
			final String text = MessageFormat.format( ctx.getString( R.string.notification_action_disable ), job.getName() );
			addJobAction( ctx, b, R.drawable.mute, text, 21, jobId );
		}

		final Bitmap i = LargeIconFactory.getInstance( ctx ).buildIcon( jobId, true );
		b.setLargeIcon( i );

		final Notification n = b.build();

		// The notification keeps sounding only when a sound really was configured and the job asks
		// for endless notification.
		if( sound && job.getEndlessNotification() ) {
			n.flags = n.flags | Notification.FLAG_INSISTENT;
		}

		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( "unreachable", jobId, n );
	}

	/**
	 * Shared base for import and export notifications: ongoing, alerting only once, maximum
	 * priority, local only, and indeterminate while the percentage is 0.
	 */
	@SuppressWarnings("deprecation")
	public final NotificationCompat.Builder createImportExportBuilder( int titleResId, int percent ) {
		final NotificationCompat.Builder b = new NotificationCompat.Builder( ctx, "import_export" );

		b.setProgress( 100, percent, percent == 0 );

		b.setContentTitle( ctx.getString( titleResId ) );
		b.setWhen( System.currentTimeMillis() );

		applyDefaultStyle( b );
		b.setOngoing( true );
		b.setOnlyAlertOnce( true );
		b.setPriority( Notification.PRIORITY_MAX );

		b.setGroupSummary( false );
		b.setGroup( "WA-imexport" );
		b.setCategory( Notification.CATEGORY_PROGRESS );

		b.setLocalOnly( true );

		b.setLargeIcon( getLargeIcon( false, ctx ) );
		return b;
	}

	public final void applyDefaultStyle( NotificationCompat.Builder b ) {
		applyStyle( b, false );
	}

	@SuppressWarnings("deprecation")
	public final void applyStyle( NotificationCompat.Builder b, boolean orange ) {
		b.setSmallIcon( R.drawable.notification_material );
		b.setColor( ctx.getResources().getColor( R.color.layout_color ) );
	}

	/**
	 * The builder is created without a channel, so the caller must set one. The tap opens the jobs
	 * list: with the master password extra and no flags when masterPassword is true, otherwise as
	 * a single-top new task. A big text style is added only when there is content.
	 */
	public final NotificationCompat.Builder createBuilder( CharSequence title, CharSequence content, int requestCode, boolean masterPassword, boolean gray ) {
		final long when = System.currentTimeMillis();

		final Intent intent = new Intent( ctx, JobsActivity.class );
		if( masterPassword ) intent.putExtra( "request-master-key", true );
		else intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );

		final PendingIntent pi = activityPendingIntent( ctx, requestCode, intent );

		final NotificationCompat.Builder b = new NotificationCompat.Builder( ctx );

		b.setAutoCancel( true );
		b.setContentIntent( pi );
		b.setContentTitle( title );
		b.setContentText( content );
		if( content != null ) b.setStyle( new NotificationCompat.BigTextStyle().setBigContentTitle( title ).bigText( content ) );
		b.setTicker( content );
		b.setWhen( when );

		applyStyle( b, gray );
		b.setOngoing( false );

		b.setLargeIcon( getLargeIcon( gray, ctx ) );

		return b;
	}

	/**
	 * Builds a service action that receives the caller code and the job ids both as extras and in
	 * a "data" URI such as data:?caller=9&target=<ids>. Intent matching ignores extras but
	 * compares data, so the URI keeps actions for different codes or jobs separate even though all
	 * use request code 0.
	 */
	@SuppressLint("UnspecifiedImmutableFlag")
	public static void addJobAction( Context ctx2, NotificationCompat.Builder b, int iconId, String title, int requestCode, int... jobIds ) {
		final Intent intent = new Intent( ctx2, CheckerService.class );
		intent.putExtra( "caller", requestCode );
		final String uris = JobSelector.joinIdArray( jobIds );
		intent.putExtra( "job", jobIds );
		intent.setData( new Uri.Builder().scheme( "data" ).appendQueryParameter( "caller", String.valueOf( requestCode ) )
				.appendQueryParameter( "target", uris ).build() );

		final PendingIntent cancelIntent;
		// From API 26 the service is started as a foreground service, and from API 23 the
		// PendingIntent is immutable.
		if( Build.VERSION.SDK_INT >= 26 )
			cancelIntent = PendingIntent.getForegroundService( ctx2, 0, intent, PendingIntent.FLAG_IMMUTABLE );
		else if( Build.VERSION.SDK_INT >= 23 )
			cancelIntent = PendingIntent.getService( ctx2, 0, intent, PendingIntent.FLAG_IMMUTABLE );
		else cancelIntent = PendingIntent.getService( ctx2, 0, intent, 0 );

		b.addAction( iconId, title, cancelIntent );
	}

	/**
	 * Builds, but does not post, the persistent service notification; the caller posts it. It uses
	 * the lowest priority and secret visibility, and its only action, caller code 19, carries no
	 * job ids.
	 */
	public static NotificationCompat.Builder createPersistentNotification( Context ctx2, int active, int total ) {
		NotificationChannels.createPersistentChannelOnce( ctx2 );

		final long when = System.currentTimeMillis();

		final PendingIntent pi;
		{
			final Intent intent = new Intent( ctx2, JobsActivity.class );
			intent.setAction( "show_from_service" );
			intent.putExtra( "caller", 1 );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );

			pi = activityPendingIntent( ctx2, 100106, intent );
		}

		final NotificationCompat.Builder b = new NotificationCompat.Builder( ctx2, "persistent_notification" );

		b.setAutoCancel( false );
		b.setContentIntent( pi );

		b.setContentTitle( ctx2.getString( R.string.notification_foreground_title ) );
		final String s;
		// A negative count on either side selects the generic text; otherwise the counts are
		// filled in, for example 3 active of 10 total.
		if( active < 0 || total < 0 ) {
			s = ctx2.getString( R.string.notification_foreground_content );
			b.setContentText( s );

		} else {
			s = MessageFormat.format( ctx2.getString( R.string.notification_foreground_content_details ), active, total );
			b.setContentText( s );
		}

		b.setPriority( Notification.PRIORITY_MIN );
		b.setWhen( when );

		b.setSmallIcon( R.drawable.ic_persistent3 );

		b.setOngoing( true );
		b.setLocalOnly( true );
		b.setCategory( Notification.CATEGORY_SERVICE );
		b.setOnlyAlertOnce( true );
		b.setVisibility( Notification.VISIBILITY_SECRET );

		b.setSound( null );

		final String txt = ctx2.getString( R.string.notification_action_disable_service );

		final int code = 19;

		addJobAction( ctx2, b, R.drawable.ic_nochecks, txt, code );

		return b;
	}

	/**
	 * Turns the given builder, usually the persistent one, into a dismissible warning posted as id
	 * 100106. Removing the actions after the build drops the disable-service action from this
	 * warning.
	 */
	public static void showBatteryOptimizedNotification( Context ctx2, NotificationCompat.Builder b ) {
		b.setOngoing( false );
		final String text = ctx2.getString( R.string.jobs_background_battery_optimized );
		b.setContentText( text );
		b.setStyle( new NotificationCompat.BigTextStyle().setBigContentTitle( ctx2.getString( R.string.notification_foreground_title ) ).bigText( text ) );
		b.setPriority( Notification.PRIORITY_MIN );
		b.setSmallIcon( R.drawable.notification_material );
		b.setCategory( Notification.CATEGORY_ERROR );
		b.setLargeIcon( getLargeIcon( true, ctx2 ) );

		final Notification n = b.build();
		n.actions = null;

		final NotificationManager man = (NotificationManager) ctx2.getSystemService( Context.NOTIFICATION_SERVICE );
		man.notify( 100106, n );
	}

	/**
	 * The LED is used when enabled in the settings, unless quiet time is active and the job does
	 * not override quiet time.
	 */
	public final boolean shouldShowLed( final Job job, AppSettings settings ) {
		final TimePeriod tp = settings.getQuietTime();
		return settings.isLedEnabled() && ( !tp.isActive() || job.getSoundInSilentTime() );
	}

	/**
	 * Sound plays unless the caller disabled it or quiet time is active for a job that does not
	 * override quiet time.
	 */
	public final boolean shouldPlaySound( final Job job, boolean disabled, AppSettings settings ) {
		final TimePeriod tp = settings.getQuietTime();
		return !disabled && ( !tp.isActive() || job.getSoundInSilentTime() );
	}

	/**
	 * Sets the sound, channel, vibration and lights on the builder, and returns whether sound was
	 * configured. setDefaults at the end replaces all defaults, so only vibration or default
	 * lights chosen here stay.
	 */
	public final boolean configureAlert( final Job job, boolean disabled, NotificationCompat.Builder b ) {
		final AppSettings settings = getSettings();
		int defaults = 0;

		boolean play = shouldPlaySound( job, disabled, settings );

		if( play ) {
			// Overriding silent mode needs both the job option and the pro unlock; it sends the
			// sound to the alarm stream.
			final boolean ringer = job.getOverrideSilentMode() && settings.isProUnlocked();
			final Uri sound = settings.getAlertTone( job );
			// With no custom tone, or below API 26 where channels do not control sound, the tone
			// (or the default tone) is set on the builder; an override switches to the urgent
			// channel and the alarm stream.
			if( sound == null || Build.VERSION.SDK_INT < 26 ) {
				final Uri su = settings.getAlertToneOrDefault( job );
				if( !ringer ) {
					b.setSound( su, AudioManager.STREAM_NOTIFICATION );
				} else {
					b.setChannelId( "urgent_change_alert" );
					b.setCategory( Notification.CATEGORY_ALARM );
					b.setSound( su, AudioManager.STREAM_ALARM );
				}
			} else {
				// From API 26 a custom tone is played through a channel chosen for that tone; with
				// an override the alarm category and alarm stream are added as well.
				final String id = channels.channelIdFor( sound, settings, ringer );
				b.setChannelId( id );
				if( ringer ) {
					b.setCategory( Notification.CATEGORY_ALARM );
					b.setSound( sound, AudioManager.STREAM_ALARM );
				}
			}

			if( settings.isNewMessageVibrate() )
				defaults = Notification.DEFAULT_VIBRATE;
		} else {
			// With sound disabled, the silent channel stops the alert on systems where the channel
			// decides the sound.
			b.setChannelId( "change_alert_silent" );
		}

		if( shouldShowLed( job, settings ) ) {
			final Integer color = settings.getLedColor();
			if( color != null ) {
				b.setLights( color, 2000, 1000 );
			} else {
				// no color set: use the default lights
				defaults = defaults | Notification.DEFAULT_LIGHTS;
			}
		}

		b.setDefaults( defaults );

		return play;
	}

	/**
	 * Builds the per-job change notification and posts it through the main looper. A diff with
	 * identical texts counts as a reversion and is shown only when the job alerts on reversions. A
	 * null diff gives a ratio of -1, which shows as "<1" and never counts as a large change.
	 */
	public final void buildChangeNotification(
			final Job job, final long versionId, long when, final boolean disabled, int unseenChanges, final Difference diff, final String realUrl ) {
		final AppSettings settings = getSettings();
		final double ratio = diff != null ? diff.getPercentage() : -1;

		final boolean preview = settings.isNotificationPreview();

		final String title = escapePercent( job.getName() );

		final int id = job.getId();

		String desc;
		final boolean removed = diff != null && diff.isIdentical();

		if( removed ) {
			if( !job.getAlertReversions() ) return;

			desc = ctx.getString( R.string.notification_diff_reverted );

		} else {
			final String rar;
			// The ratio is a fraction: 0.237 becomes "24", while anything under 0.01, including
			// -1, becomes "<1".
			if( ratio < 0.01 ) rar = "<1";
			else rar = Long.toString( Math.round( 100 * ratio ) );

			desc = escapePercent( MessageFormat.format( ctx.getString( R.string.notification_change_percent ), rar ) );
		}

		final Intent in = new Intent( ctx, ChangesActivity.class );
		in.putExtra( "job", id );
		in.putExtra( "sender", 5 );

		if( diff != null && UsageTracker.getInstance( ctx ).shouldShowRateMe() )
			in.putExtra( "rating", true );

		// The data URI carries the job id, so the tap intents of different jobs stay distinct; the
		// job id is also the request code.
		in.setData( new Uri.Builder().scheme( "data" ).appendQueryParameter( "job", String.valueOf( id ) ).appendQueryParameter( "sender", "nf" )
				.build() );

		final PendingIntent pi = activityPendingIntent( ctx, id, in );

		final String channel = channels.ensureChannelFor( settings );
		final NotificationCompat.Builder b = new NotificationCompat.Builder( ctx, channel );
		b.setBadgeIconType( 2 );

		b.setAutoCancel( true );
		b.setContentIntent( pi );
		b.setContentTitle( title );

		final int unseen = unseenChanges >= 0 ? unseenChanges : job.getUnseenChanges();
		// The unseen count comes from the given count, or from the job when none is given, and is
		// shown only when above 1.
		if( unseen > 1 ) {
			b.setNumber( unseen );
			final String more = MessageFormat.format( ctx.getString( R.string.notification_change_unseen_changes ), unseen );
			if( preview && removed )
				b.setSubText( more );
			else {
				desc = desc + " \u2022 " + more;
			}
		}
		b.setContentText( desc );

		// Without preview, the description becomes the big text. With preview, a non-reverted
		// change shows it as subtext, and the task may later replace the content with the diff
		// markup.
		if( !preview ) b.setStyle( new NotificationCompat.BigTextStyle().setBigContentTitle( title ).bigText( desc ) );
		else if( !removed ) b.setSubText( desc );

		b.setWhen( when );

		applyDefaultStyle( b );
		b.setOngoing( false );

		final boolean keepNotification;
		// Changes of at least 1% and jobs with quiet-time override or endless alerting get high or
		// maximum priority; a small reversion gets low priority, and any other small change keeps
		// the default.
		if( ratio >= 0.01 || job.getSoundInSilentTime() || job.getEndlessNotification() ) {
			keepNotification = true;

		} else {
			keepNotification = false;
		}

		b.setCategory( Notification.CATEGORY_EMAIL );
		if( keepNotification ) {
			if( job.getSoundInSilentTime() || job.getEndlessNotification() )
				b.setPriority( Notification.PRIORITY_MAX );
			else b.setPriority( Notification.PRIORITY_HIGH );

		} else if( removed ) {
			b.setPriority( Notification.PRIORITY_LOW );
		}

		b.setGroup( "me.weltevo.CHANGE" );
		b.setGroupSummary( false );

		// Disabled notifications, such as restored ones, leave alerting to the group summary, so
		// individual members stay quiet.
		if( disabled ) b.setGroupAlertBehavior( Notification.GROUP_ALERT_SUMMARY );
		else b.setGroupAlertBehavior( Notification.GROUP_ALERT_ALL );

		b.setLocalOnly( false );

		if( realUrl != null ) {
			final Bundle extra = new Bundle();
			extra.putString( extraUrlKey, realUrl );
			b.addExtras( extra );
		}

		final boolean sound = configureAlert( job, disabled, b );

		// The delete intent carries the job id and the version id, so that dismissing the
		// notification is reported for that version.
		final PendingIntent del = AppEventReceiver.buildCancelIntent( ctx, job.getId(), versionId );

		b.setDeleteIntent( del );

		// Active jobs get a disable action (caller code 9); with preview on, a mark-as-read action
		// (caller code 20) is added.
		if( !job.getDeactivated() ) {
			final String text = MessageFormat.format( ctx.getString( R.string.notification_action_disable ), job.getName() );
			addJobAction( ctx, b, R.drawable.ic_nochecks, text, 9, id );
		}

		if( preview ) {
			final String text = ctx.getString( R.string.notification_action_mark_read );
			addJobAction( ctx, b, R.drawable.accept_dark, text, 20, id );
		}

		{
			final int flags = sound && job.getEndlessNotification() ? Notification.FLAG_INSISTENT : 0;

			b.setDeleteIntent( del );

			// The public version is built now, before the task adds the preview and the large
			// icon, so the lock-screen version shows no diff text.
			b.setPublicVersion( b.build() );

			new Handler( Looper.getMainLooper() ).post( new ChangeNotificationTask( b, diff, title, job.getId(), flags ) );
		}
	}

	/**
	 * Replaces every '%' with the full-width '％', for example "50% off" becomes "50％ off"; null
	 * stays null.
	 */
	public static String escapePercent( String text ) {
		if( text == null ) return null;
		return text.replace( "%", "\uff05" );
	}

	public void showTestChange( Job job ) {
		// quick and dirty test
		final Difference diff = new Difference( "This was the old text.", "This is the new text." );
		diff.computeDiffs();

		// Passing -1 as unseen changes makes the count come from the job.
		buildChangeNotification( job, job.getKnownVersionId(), System.currentTimeMillis(), false, -1, diff, job.getAddress() );
	}

	/**
	 * The "change" notification with the job's id is cancelled even when the job was not tracked.
	 */
	public void cancelChange( Job job ) {
		synchronized( changeJobs ) {
			if( changeJobs.remove( job ) ) {
				saveJobs( "nf_changes", changeJobs );
				updateBadgeCount();
			}
		}

		final NotificationManager man = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		man.cancel( "change", job.getId() );
	}

	public void showChangeNotification( DiffJobResult result, UnseenChangesStore store ) {
		final Job job = result.getJob();
		final Snapshot version = result.getSnapshot();
		// A result without a snapshot gives version id -1; without a store entry the unseen count
		// is -1, so buildChangeNotification reads it from the job.
		final long versionId = version != null ? version.getId() : -1L;

		final int unseenChanges;
		final UnseenChanges unseen;
		if( store != null && ( unseen = store.findByJobId( result.getJob().getId() ) ) != null )
			unseenChanges = unseen.countUnseen();
		else unseenChanges = -1;

		showChangeNotification( job, versionId, result.getTimestamp(), false, unseenChanges, result.getDiff(), result.getFinalUrl() );
	}

	/**
	 * The job is tracked, saved and counted on the badge even when notifications are turned off
	 * globally or for this job; only the posting is skipped then.
	 */
	public void showChangeNotification( Job job, long versionId, long when, boolean disabled, int unseenChanges, Difference diff, String realUrl ) {
		// keep track of all changes
		addChangeJob( job, "nf_changes" );

		if( !getSettings().isNewMessageNotifications() || !job.getNotificationOnChange() ) {
			return;
		}

		buildChangeNotification( job, versionId, when, disabled, unseenChanges, diff, realUrl );
	}

	public void removeProblemJobs( Collection<Job> jobs ) {
		boolean removed;
		synchronized( problemJobs ) {
			removed = this.problemJobs.removeAll( jobs );
		}
		// The summary is rebuilt only when at least one job was in the set.
		if( removed ) updateProblemNotification();
	}

	/**
	 * Shows the notifications of the stored unseen changes (at most the last 15) and removes
	 * the stored changes whose job is missing or deleted or which are not valid.
	 *
	 * @param store
	 *            the store of unseen changes
	 * @param jobs
	 * 		provides the jobs
	 */
	public void restoreUnseenChanges( UnseenChangesStore store, final JobStore jobs ) {
		List<UnseenChanges> all = store.copyAll();

		final Collection<Integer> removeChanges = new ArrayList<>();

		final List<UnseenChanges> keep = new ArrayList<>( all.size() );

		for( UnseenChanges unseen : all ) {
			final Job job = jobs.getJob( unseen.getJobId() );
			// Entries are dropped when their job is missing, has a deadline, or has nothing left
			// unacknowledged.
			if( job == null || job.hasDeadline() || !unseen.hasUnacknowledged() ) {
				removeChanges.add( unseen.getJobId() );
				continue;
			}

			keep.add( unseen );
		}

		final int n = keep.size();
		final int max = 15;
		// Only the last 15 kept entries, in store order, are shown: with 20 kept, indices 5 to 19.
		// The older 5 stay in the store without a notification.
		final Collection<UnseenChanges> reduced = n > max ? keep.subList( n - max, n ) : keep;

		for( UnseenChanges unseen : reduced ) {
			final Job job = jobs.getJob( unseen.getJobId() );
			// Passing true as disabled restores the notifications quietly, without sound and with
			// group-summary alerting.
			showChangeNotification( job, unseen.getNewestVersion(), unseen.getLastChangeTime(), true, unseen.countUnseen(), unseen.getDifference(), unseen.getFinalUrl() );
		}

		// The store is changed only after the loop, so the copy being iterated is never affected.
		if( !removeChanges.isEmpty() ) {
			store.removeJobs( removeChanges );
		}
	}

	public NotificationChannels getChannels() {
		return channels;
	}

	/**
	 * Passes the current settings to the channel helper, which deletes sound channels that are no
	 * longer in use.
	 */
	public void cleanupChannels( AppSettings settings ) {
		channels.deleteUnusedSoundChannels( settings );
	}
}
