/*
 * Builds the four DAOs for one session from the master's shared config map. Each config is cloned
 * before its identity scope is set, so each session gets its own scopes. Each DAO is then
 * registered against its entity class, so the base session can find the DAO for a given entity.
 */
package com.htc.pitroad.appminer.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig appInfoPackageConfig;
    private final DaoConfig appInfoProcessConfig;
    private final DaoConfig appInfoPkgToProcsConfig;
    private final DaoConfig powerWarningConfig;

    private final AppInfoPackageDao appInfoPackageDao;
    private final AppInfoProcessDao appInfoProcessDao;
    private final AppInfoPkgToProcsDao appInfoPkgToProcsDao;
    private final PowerWarningDao powerWarningDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // If a DAO class is missing from DaoMaster's registrations, get returns null and clone
        // throws NullPointerException. The two lists therefore have to name the same four classes.
        appInfoPackageConfig = daoConfigMap.get(AppInfoPackageDao.class).clone();
        appInfoPackageConfig.initIdentityScope(type);

        appInfoProcessConfig = daoConfigMap.get(AppInfoProcessDao.class).clone();
        appInfoProcessConfig.initIdentityScope(type);

        appInfoPkgToProcsConfig = daoConfigMap.get(AppInfoPkgToProcsDao.class).clone();
        appInfoPkgToProcsConfig.initIdentityScope(type);

        powerWarningConfig = daoConfigMap.get(PowerWarningDao.class).clone();
        powerWarningConfig.initIdentityScope(type);

        appInfoPackageDao = new AppInfoPackageDao(appInfoPackageConfig, this);
        appInfoProcessDao = new AppInfoProcessDao(appInfoProcessConfig, this);
        appInfoPkgToProcsDao = new AppInfoPkgToProcsDao(appInfoPkgToProcsConfig, this);
        powerWarningDao = new PowerWarningDao(powerWarningConfig, this);

        registerDao(AppInfoPackage.class, appInfoPackageDao);
        registerDao(AppInfoProcess.class, appInfoProcessDao);
        // The link DAO is registered under KeyValuePair, the entity class it handles, rather than
        // under a class named after the DAO.
        registerDao(KeyValuePair.class, appInfoPkgToProcsDao);
        registerDao(PowerWarning.class, powerWarningDao);
    }
    
    /**
     * Empties the cached entities of all four DAOs, so later loads build objects from rows again
     * instead of returning cached ones.
     */
    public void clearIdentityScopes() {
        appInfoPackageConfig.getIdentityScope().clear();
        appInfoProcessConfig.getIdentityScope().clear();
        appInfoPkgToProcsConfig.getIdentityScope().clear();
        powerWarningConfig.getIdentityScope().clear();
    }

    public AppInfoPackageDao getAppInfoPackageDao() {
        return appInfoPackageDao;
    }

    public AppInfoProcessDao getAppInfoProcessDao() {
        return appInfoProcessDao;
    }

    public AppInfoPkgToProcsDao getAppInfoPkgToProcsDao() {
        return appInfoPkgToProcsDao;
    }

    public PowerWarningDao getPowerWarningDao() {
        return powerWarningDao;
    }

}
