package com.htc.pitroad.power.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * One session over the power history database, holding one DAO per table.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class PowerDaoSession extends AbstractDaoSession {

    private final DaoConfig backgroundHistoryDaoConfig;
    private final DaoConfig foregroundHistoryDaoConfig;
    private final DaoConfig uidPowerUsageDaoConfig;
    private final DaoConfig powerProfileDaoConfig;

    private final BackgroundHistoryDao backgroundHistoryDao;
    private final ForegroundHistoryDao foregroundHistoryDao;
    private final UidPowerUsageDao uidPowerUsageDao;
    private final PowerProfileDao powerProfileDao;

    public PowerDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        backgroundHistoryDaoConfig = daoConfigMap.get(BackgroundHistoryDao.class).clone();
        backgroundHistoryDaoConfig.initIdentityScope(type);

        foregroundHistoryDaoConfig = daoConfigMap.get(ForegroundHistoryDao.class).clone();
        foregroundHistoryDaoConfig.initIdentityScope(type);

        uidPowerUsageDaoConfig = daoConfigMap.get(UidPowerUsageDao.class).clone();
        uidPowerUsageDaoConfig.initIdentityScope(type);

        powerProfileDaoConfig = daoConfigMap.get(PowerProfileDao.class).clone();
        powerProfileDaoConfig.initIdentityScope(type);

        backgroundHistoryDao = new BackgroundHistoryDao(backgroundHistoryDaoConfig, this);
        foregroundHistoryDao = new ForegroundHistoryDao(foregroundHistoryDaoConfig, this);
        uidPowerUsageDao = new UidPowerUsageDao(uidPowerUsageDaoConfig, this);
        powerProfileDao = new PowerProfileDao(powerProfileDaoConfig, this);

        registerDao(BackgroundHistory.class, backgroundHistoryDao);
        registerDao(BackgroundHistory2.class, foregroundHistoryDao);
        registerDao(StatRecord.class, uidPowerUsageDao);
        registerDao(UsageRecord.class, powerProfileDao);
    }

    /** Drops the cached entities of every DAO; rows are read from the database again. */
    public void clearIdentityScopes() {
        backgroundHistoryDaoConfig.getIdentityScope().clear();
        foregroundHistoryDaoConfig.getIdentityScope().clear();
        uidPowerUsageDaoConfig.getIdentityScope().clear();
        powerProfileDaoConfig.getIdentityScope().clear();
    }

    public BackgroundHistoryDao getBackgroundHistoryDao() {
        return backgroundHistoryDao;
    }

    public ForegroundHistoryDao getForegroundHistoryDao() {
        return foregroundHistoryDao;
    }

    public UidPowerUsageDao getUidPowerUsageDao() {
        return uidPowerUsageDao;
    }

    public PowerProfileDao getPowerProfileDao() {
        return powerProfileDao;
    }

}
