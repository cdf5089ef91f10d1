/*
 * Builds the SQL for the SBBoost table and for an index on its _TIME column; BoostDBHelper runs
 * both.
 */
package com.htc.pitroad.boost.db;

public class BoostSchema {
	public static String createBoostTableSql(){
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		
		sb.append("SBBoost").append(" ( ")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,  ")
			.append("_TIME").append(" INTEGER NOT NULL,  ")
			.append("_APPNAME").append(" TEXT NOT NULL,  ")
			.append("_PKGNAME").append(" TEXT NOT NULL,  ")
			.append("_CLR_MEMORY").append(" INTEGER NOT NULL,  ")
			.append("_REQ_MEMORY").append(" INTEGER NOT NULL )");
		
		return sb.toString();
	}
	
	public static String createTimeIndexSql(){
		// Unlike the table statement, this has no IF NOT EXISTS, so running it on a database that
		// already has the index fails.
		StringBuilder sb = new StringBuilder("CREATE INDEX ");
		 
		sb.append("SBTimeNdx").append(" ON ").append("SBBoost")
		.append(" ( ").append("_TIME").append(" ) ");
		
		return sb.toString();
	}
}
