/*
 * Application subclass that is also an ORMLite table with one row, holding the signed-in user,
 * one-time overlay flags, last-seen dates and the server choice. onCreate sets up analytics,
 * Fresco, fonts and the database, then loads the stored row into loadedApplication, which
 * instance() returns. Because ORMLite builds that object rather than Android, onCreate copies the
 * DatabaseHelper and the injected services onto it. Each setter writes the whole row back at once.
 * Static executors and a main-thread Handler are shared by all callers.
 */
package com.calvoria.android.wamo;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.MenuOption;
import com.calvoria.android.wamo.enums.NotificationBadgeType;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.INotificationCountService;
import com.calvoria.android.wamo.services.interfaces.IUserService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@DatabaseTable
public class WamoApplication extends Application {
    static {
    	// Runs at class load, before onCreate asks RoboGuice for an injector.
    	RoboGuice.setUseAnnotationDatabases(false);
    }
    
	private static Context appContext;
	private static WamoApplication loadedApplication;
	public static String html;
	/**
	 * Kept only in memory, so each process start begins at the default menu option.
	 */
	private static int selectedMenuItem = MenuOption.defaultOption().getOptionId();
	private static final ExecutorService multiThreadExecutor;
	private static final Handler uiHandler;
	private static final ExecutorService singleThreadExecutor;
    private static Tracker tracker;

	private DatabaseHelper dbHelper;
	/**
	 * Fixed at 1 so the table holds a single row, which onCreate reads with queryForId(1).
	 */
	@DatabaseField(id = true) private int id = 1;
	/**
	 * Stored as a foreign key to User. ORMLite inserts a not-yet-saved User when this row is saved
	 * and refreshes the user's fields when this row is loaded.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true) private User currentUser = null;
	/**
	 * Guards currentUser in the getter, in setCurrentUser and while the unseen counts read it.
	 */
	private final Object currentUserLock = new Object();
	private final Object applicationObjectLock = new Object();
	
	@Inject private IUserService userService;
    @Inject private INotificationCountService notificationCountService;
	
	static{
		// A pool of one thread runs submitted tasks one at a time, in order. The cached pool grows
		// as needed, and uiHandler posts onto the main thread.
		singleThreadExecutor = Executors.newFixedThreadPool(1);
		uiHandler = HandlerFactory.getHandlerFor(Looper.getMainLooper());
		multiThreadExecutor = Executors.newCachedThreadPool();
	}
	
	/**
	 * Used to send GoogleAnalytics data to Tracker
	 * @param screenName
	 */
	public synchronized void sendTracker(String screenName){
		// tracker is set only in onCreate. A call made before that throws a NullPointerException,
		// which the catch turns into a log line.
		try {
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			Log.e("Error", "Failed to send Google Analytics data for screen: " + screenName);
		}
	}
	/**
	 * Used to send GoogleAnalytics data to tracker
	 * @param category
	 * @param eventName
	 * @param componentName
	 */
	public synchronized void trackEvent(String category, String eventName, String componentName){
		try{
    		tracker.send(new HitBuilders.EventBuilder()
    			.setCategory(category)
    			.setAction(eventName)
    			.setLabel(componentName)
    			.build());
		}catch(Exception e){
			Log.e("Error", "Failed to send Google Analytics data for event: " + eventName);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        tracker = googleAnalytics.newTracker(getResources().getString(R.string.ga_trackId));

		configureFresco();

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
			.setDefaultFontPath("fonts/SinkinSans-400Regular.otf")
			.setFontAttrId(R.attr.fontPath)
			.build());
		appContext = getApplicationContext();
		dbHelper = new DatabaseHelper(appContext);
		try {
			Dao<WamoApplication,Integer> wamoApplicationDao = dbHelper.getWamoApplicationDao();			
			// On first launch no row exists, so this instance is saved as row 1. Later launches
			// get a separate object that ORMLite builds from the stored row.
			loadedApplication = wamoApplicationDao.queryForId(1);
			if (null == loadedApplication){
				wamoApplicationDao.create(this);
				loadedApplication = this;
			}
			else{
				//HACK: To recreate the database helper reference
				loadedApplication.dbHelper = dbHelper;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			// If the query threw, this instance becomes the loaded one, so instance() is non-null
			// once onCreate has run; its fields keep their defaults.
			if (null == loadedApplication){
				loadedApplication = this;
			}
		}
		
		RoboInjector injector = RoboGuice.getInjector(appContext);
		// Only this instance's @Inject fields are filled; the next two lines copy them to the
		// object that callers reach through instance().
		injector.injectMembersWithoutViews(this);
		
		//HACK: Weirdness which requires the original instance to know about the service objects
		loadedApplication.notificationCountService = notificationCountService;
		loadedApplication.userService = userService;

        try {
            // A debuggable build is not release. A non-debuggable build is release and also forces
            // useLiveServer on in memory, which reaches the database at the next write. release is
            // not stored, so it is recomputed on every start.
            if ((appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                loadedApplication.release = false;
            } else {
                loadedApplication.release = true;
                loadedApplication.useLiveServer = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        // The local datastore has to be enabled before selectParseApp calls Parse.initialize.
        Parse.enableLocalDatastore(this);

		// The Parse app comes from a boolean resource, not from release or useLiveServer; the
		// installation's user_id then follows the stored user.
		selectParseApp(useLiveParseApp());
		loadedApplication.selectParseUserId();
		
		ParsePush.subscribeInBackground("", new SaveCallback() {
			  @Override
			  public void done(ParseException e) {
			    if (e != null) {
			      Log.e("com.parse.push", "failed to subscribe for push", e);
			    }
			  }
			});	
		
		//Get parse to write to logcat
		Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
	}

	private void configureFresco() {
		// Limits in bytes and counts: 15,000,000 bytes over at most 100 entries, an eviction queue
		// of 3,000 bytes or 20 entries, and no single entry above 3,000,000 bytes.
		final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
			15 * 1000* 1000, // Max total size of elements in the cache
			100, // Max entries in the cache
			3 * 1000, // Max total size of elements in eviction queue
			20, // Max length of eviction queue
			3 * 1000 * 1000);

		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
			.setWebpSupportEnabled(true)
			.setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
				public MemoryCacheParams get() {
					return bitmapCacheParams;
				}
			}).build();
		Fresco.initialize(this, config);
	}

	public boolean useLiveParseApp() {
		return appContext.getResources().getBoolean(R.bool.useLiveParseApp);
	}

	private void selectParseApp(boolean useLiveApp) {
		int parseAppIdRef, parseClientIdRef;
		if(useLiveApp) {
			parseAppIdRef = R.string.parseApplicationIdLive;
			parseClientIdRef = R.string.parseClientIdLive;
		} else {
			parseAppIdRef = R.string.parseApplicationIdDevelopment;
			parseClientIdRef = R.string.parseClientIdDevelopment;
		}
		Parse.initialize(appContext, appContext.getString(parseAppIdRef), appContext.getString(parseClientIdRef));
	}

	/**
	 * Returns the row object loaded in onCreate, which may not be the object Android created; it
	 * is null until onCreate has run.
	 */
	public static WamoApplication instance() {
		return loadedApplication;
	}
	
	
	public static int getSelectedMenu_item() {
		return selectedMenuItem;
	}
	
	public static void saveSelectedMenuItem(int selecteditem) {
		selectedMenuItem = selecteditem;
	}

	public User getCurrentUser() {
		synchronized(currentUserLock){
			return currentUser;
		}
	}
	
	public void selectParseUserId() {
		// Removes user_id when nobody is signed in, otherwise stores the user's id as a string.
		// The save runs in the background, so this method returns before the save completes.
		ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		User currentUser = getCurrentUser();
		if (null == currentUser) {
			currentInstallation.remove("user_id");
		} else {
			currentInstallation.put("user_id", String.valueOf(currentUser.getId()));
		}
		currentInstallation.saveInBackground();
	}

	public void setCurrentUser(User currentUser) {
		synchronized(currentUserLock){
			try {
				Dao<User, Integer> userDao = dbHelper.getDao(User.class);
				// The lookup and the write hold the DAO's lock, which UserService.cacheUser also
				// takes, so a background write of the same user can't come between them.
				synchronized(userDao){
					// When a stored User has an api_id equal to the given user's getId(), that
					// stored object takes the new values and replaces the argument, so the stored
					// copy is what gets written and kept.
					if (currentUser != null) {
						List<User> result = userDao.queryBuilder()
							.where().eq("api_id", currentUser.getId())
							.query();

						User user = result.isEmpty() ? null : result.get(0);
						if (user != null) {
							user.updateFrom(currentUser);
							currentUser = user;
						}

						dbHelper.getUserDao().createOrUpdate(currentUser);
					}
				}

				// A null user skips the lookup and just clears the reference. In both cases the
				// application row is written so that its foreign key matches.
				this.currentUser = currentUser;
				dbHelper.getWamoApplicationDao().createOrUpdate(this);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Runs after the lock is released and reads the user just set through getCurrentUser.
		selectParseUserId();
	}

    /**
     * Along with brandsScreenShown and hintAdviceShown, this column is added by onUpgrade for
     * databases at versions 28 to 30.
     */
    @DatabaseField private boolean infoShown = false;
	public boolean isInfoShown() {
		return infoShown;
	}

	public void setInfoShown(boolean infoShown) {
		this.infoShown = infoShown;
		
		persistApplication();
	}
	
	@DatabaseField private boolean brandsScreenShown = false;
	public boolean isBrandsScreenShown() {
		return brandsScreenShown;
	}
	
	public void setBrandsScreenShown(boolean brandsScreenShow) {
		this.brandsScreenShown = brandsScreenShow;
		
		persistApplication();
	}

	@DatabaseField private boolean hintAdviceShown = false;
	public boolean isHintAdviceShown() {
		return hintAdviceShown;
	}

	public void setHintAdviceShown(boolean hintAdviceShown) {
		this.hintAdviceShown = hintAdviceShown;
		
		persistApplication();
	}

	/**
	 * Writes every stored field to row 1. On SQLException the new values stay in memory while the
	 * stored row keeps the old ones until the next successful write.
	 */
	private void persistApplication() {
		try {
			dbHelper.getWamoApplicationDao().createOrUpdate(this);			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static ExecutorService getSingleThreadExecutor(){
		return singleThreadExecutor;
	}
	
	/**
	 * Counts entries in /sys/devices/system/cpu named cpu followed by digits; cpu0 to cpu3
	 * alongside cpufreq and cpuidle gives 4.
	 */
	public static int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
		  class CpuFilter implements FileFilter {
			
			@Override
		      public boolean accept(File pathname) {
		         //Check if filename is "cpu", followed by a number
		         if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
		            return true;
		         }
		         return false;
		      }
		  }

		  try {
		      //Get directory containing CPU info
		      File dir = new File("/sys/devices/system/cpu/");
		      //Filter to only list the devices we care about
		      File[] files = dir.listFiles(new CpuFilter());
		      //Return the number of cores (virtual CPU devices)
		      return files.length;
		  } catch(Exception e) {
			  // Any exception, including the one raised when the listing comes back null, gives 1.
			  return 1;
		  }
	}

    public static ExecutorService getMultiThreadExecutor() {
        return multiThreadExecutor;
    }

	public static Handler getUiHandler() {
		return uiHandler;
	}
	
	@DatabaseField private boolean grabFromWebOverlayShown = false;
	
	public boolean isGrabFromWebOverlayShown() {
		return grabFromWebOverlayShown;
	}
	
	public void setGrabFromWebOverlayShown(boolean webOverlayShown) {
		grabFromWebOverlayShown = webOverlayShown;
		
		persistApplication();
	}

	@DatabaseField private boolean wamMeOverlayShown = false;
	public boolean isWamMeOverlayShown() {
		return wamMeOverlayShown;
	}

	public void setWamMeOverlayShown(boolean wamMeOverlayShown) {
		this.wamMeOverlayShown = wamMeOverlayShown;
		
		persistApplication();
	}

	public DatabaseHelper getDbHelper() {
		return dbHelper;
	}
	
	@DatabaseField private boolean challengesOverlayShown = false;
	public boolean isChallengesOverlayShown() {
		return challengesOverlayShown;
	}
	
	public void setChallengesOverlayShown(boolean challengesOverlayShown) {
		this.challengesOverlayShown = challengesOverlayShown;
		
		persistApplication();
	}
	
	@DatabaseField private boolean cameraOverlayShown = false;
	public boolean isCameraOverlayShown() {
		return cameraOverlayShown;
	}
	
	public void setCameraOverlayShown(boolean cameraOverlayShown) {
		this.cameraOverlayShown = cameraOverlayShown;
		
		persistApplication();
	}

    /**
     * Adds unseen challenges and unseen rewards, both counted from lastChallengeSeen: 2 and 3 give
     * 5. If either call throws, the result is 0, because the sum is assigned only after both calls
     * succeed.
     */
    private int getNumberOfUnseenChallenges(){
        int numChallenges = 0;

        try {
            synchronized (currentUserLock){
                int unseenChallenges = notificationCountService.getUnseenChallengesCount(currentUser, lastChallengeSeen);
                int unseenRewards = notificationCountService.getUnseenMyRewardsCount(currentUser, lastChallengeSeen);

                numChallenges = unseenChallenges + unseenRewards;
            }
        }catch (ServiceException ex){
            ex.printStackTrace();
        }

        return numChallenges;
    }

    /**
     * Holding currentUserLock keeps the user fixed between reading it and the service call; a
     * ServiceException gives 0.
     */
    private int getNumberOfUnseenFollowerNotifications(){
        int numFollowerNotifications = 0;

        try {
            synchronized (currentUserLock){
                numFollowerNotifications = notificationCountService.getUnseenFollowersCount(currentUser, lastFollowerSeen);
            }
        }catch (ServiceException ex){
            ex.printStackTrace();
        }

        return numFollowerNotifications;
    }

    private int getNumberOfUnseenRecommendedItems(){
        int numRecommendedItems = 0;

        try {
            synchronized (currentUserLock){
                numRecommendedItems = notificationCountService.getUnseenRecommendedItemsCount(currentUser, lastRecommendedItemSeen);
            }
        }catch (ServiceException ex){
            ex.printStackTrace();
        }

        return numRecommendedItems;
    }

    /**
     * Any badge type without a case here returns 0.
     */
    public int getNumberOfUnseen(NotificationBadgeType notificationBadgeType){
        int numUnseen = 0;

        switch(notificationBadgeType){
            case CHALLENGES: numUnseen = getNumberOfUnseenChallenges(); break;
            case CONNECTIONS: numUnseen = getNumberOfUnseenFollowerNotifications(); break;
            case LISTS: numUnseen = getNumberOfUnseenRecommendedItems(); break;
        }

        return numUnseen;
    }

    /**
     * These defaults are fixed and early, so anything newer counts as unseen until the matching
     * update method stamps the current time.
     */
    @DatabaseField private Date lastRecommendedItemSeen = new GregorianCalendar(2013, 1, 1).getTime();
    @DatabaseField private Date lastRecommendedListSeen = new GregorianCalendar(2013, 1, 1).getTime();
    @DatabaseField private Date lastChallengeSeen = new GregorianCalendar(2013, 1, 1).getTime();

    /**
     * Moving the cutoff to now and saving it clears the challenge and reward badge count.
     */
    public void updateLastChallengeSeen() {
        lastChallengeSeen = new GregorianCalendar().getTime();
        persistApplication();
    }

    @DatabaseField private Date lastFollowerSeen = new GregorianCalendar(2013, 1, 1).getTime();

    public void updateLastFollowerSeen() {
        lastFollowerSeen = new GregorianCalendar().getTime();
        persistApplication();
    }

    public void updateLastRecommendedItemsSeen() {
        lastRecommendedItemSeen = new GregorianCalendar().getTime();
        persistApplication();
    }

    public void updateLastRecommendedListsSeen(){
        lastRecommendedListSeen = new GregorianCalendar().getTime();
        persistApplication();
    }

    /**
     * Added by onUpgrade from version 28; non-debuggable builds force it on in onCreate.
     */
    @DatabaseField private boolean useLiveServer;

    public boolean useLiveServer() {
        return useLiveServer;
    }

    public void setUseLiveServer(boolean useLiveServer) {
        this.useLiveServer = useLiveServer;
        persistApplication();
    }

    private boolean release;

    public boolean isRelease() {
        return release;
    }

    /**
     * Picks the live or the default base URL resource according to useLiveServer.
     */
    public String getBaseServiceUrl() {
        return useLiveServer ? appContext.getString(R.string.baseServiceUrlLive) : appContext.getString(R.string.baseServiceUrlDefault);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
