/*
 * Opens the app's ORMLite SQLite database and manages its schema. onCreate, and any upgrade from a
 * version it does not recognise, drops and rebuilds all five tables. Versions 28 to 30 are instead
 * patched in place with ALTER TABLE. It also hands out lazily cached DAOs for User and
 * WamoApplication, which WamoApplication uses to store its single settings row.
 */
package com.calvoria.android.wamo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemList_Item;
import com.calvoria.android.wamo.entities.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice gives one instance per Context when this is injected; WamoApplication also builds its
 * own with new.
 */
@ContextSingleton
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "WAMO.sqlite";    
	/**
	 * Raising this makes Android call onUpgrade with the stored number; only 28 to 30 are patched,
	 * so any other older database loses all its data.
	 */
	private static final int DATABASE_VERSION = 31; 

	private Dao<User,Integer> userDao = null;
	private Dao<WamoApplication,Integer> wamoApplicationDao = null;
	
    public DatabaseHelper(Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {		
		try {
			recreateDatabase();
		}
		catch (SQLException exception) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", exception);
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * Drops pass ignoreErrors, so tables that don't exist yet are skipped. Creation runs in the
	 * reverse of the drop order, which puts User before WamoApplication, since WamoApplication
	 * holds a foreign key to User.
	 */
	public void recreateDatabase() throws SQLException{
		ConnectionSource connectionSource = getConnectionSource();
		TableUtils.dropTable(connectionSource, ItemList_Item.class, true);
		TableUtils.dropTable(connectionSource, Item.class, true);
		TableUtils.dropTable(connectionSource, ItemList.class, true);
		TableUtils.dropTable(connectionSource, WamoApplication.class, true);
		TableUtils.dropTable(connectionSource, User.class, true);
		
		TableUtils.createTable(connectionSource, User.class);
		TableUtils.createTable(connectionSource, WamoApplication.class);		
		TableUtils.createTable(connectionSource, ItemList.class);
		TableUtils.createTable(connectionSource, Item.class);
		TableUtils.createTable(connectionSource, ItemList_Item.class);
	}
	
	/**
	 * Deletes all rows but keeps the tables, in the drop order, then closes the connection source.
	 */
	public void clearDatabase() throws SQLException{
		ConnectionSource connectionSource = getConnectionSource();
		TableUtils.clearTable(connectionSource, ItemList_Item.class);
		TableUtils.clearTable(connectionSource, Item.class);
		TableUtils.clearTable(connectionSource, ItemList.class);
		TableUtils.clearTable(connectionSource, WamoApplication.class);
		TableUtils.clearTable(connectionSource, User.class);		
        connectionSource.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {			
			List<String> allSql = new ArrayList<String>(); 
            Dao<WamoApplication,Integer> wamoApplicationDao = getWamoApplicationDao();
			// Fallthrough is deliberate: from 28 the first two columns are added, then control
			// runs into the 29/30 case for the other three; from 29 or 30 only those three are
			// added.
			switch(oldVersion)	{
                case 28:
                    wamoApplicationDao.executeRaw("ALTER TABLE `WamoApplication` ADD COLUMN lastFollowerSeen DATE;");
                    wamoApplicationDao.executeRaw("ALTER TABLE `WamoApplication` ADD COLUMN useLiveServer BOOLEAN;");
                case 29:
                case 30:
                    wamoApplicationDao.executeRaw("ALTER TABLE `WamoApplication` ADD COLUMN infoShown BOOLEAN;");
                    wamoApplicationDao.executeRaw("ALTER TABLE `WamoApplication` ADD COLUMN brandsScreenShown BOOLEAN;");
                    wamoApplicationDao.executeRaw("ALTER TABLE `WamoApplication` ADD COLUMN hintAdviceShown BOOLEAN;");
                    break;
				// Any other old version, including those below 28, is rebuilt from scratch.
				default: recreateDatabase(); break;
			}
			
			for (String sql: allSql) {
				db.execSQL(sql);  
			}
		}
		catch (SQLException e) {
			try {
				recreateDatabase();
			}
			catch (SQLException ee) {
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the DAO on the first call and reuses it. If building throws, the error is printed,
	 * the field stays null and null is returned, and the next call tries again.
	 */
	public Dao<User, Integer> getUserDao(){
		if (null == userDao){
			try {
				userDao = getDao(User.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return userDao;
	}
	
	public Dao<WamoApplication, Integer> getWamoApplicationDao(){
		if (null == wamoApplicationDao){
			try {
				wamoApplicationDao = getDao(WamoApplication.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return wamoApplicationDao;
	}
}
