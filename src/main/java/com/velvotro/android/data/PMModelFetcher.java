package com.velvotro.android.data;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This interface provides access to the different database adapters and
 * model queries
 */
public interface PMModelFetcher {

	/**
	 * @param query
	 *            the model query
	 * @param componentId
	 *            the arguments for the query
	 * @param type
	 * @return the data model for the table, otherwise null if it does not exist
	 */
	ArrayList<Hashtable> fetchModelsArray(String query, String[] componentId,
			String type);

	/**
	 * Fetches the sync point rows of the named model for the given ids.
	 */
	ArrayList<Hashtable> fetchSyncPointsArray(String modelName, String[] modelIds,
			String type);

	/**
	 * @return the pMAdsDBAdapter to allow read and write access to the database
	 */
	PMAdsDBAdapter getAdsDbAdapterW();

	/**
	 * @return the pMCoreModelsDBAdapter to allow read and write access to the
	 *         database
	 */
	PMCoreModelsDBAdapter getDbAdapterW();

	/**
	 * @return the pMEditorialModelsDBAdapter to allow read and write access to
	 *         the database
	 */
	PMEditorialModelsDBAdapter getEditorialDbAdapterW();

	PMFinancialModelsDBAdapter getFinancialDbAdapterW();
}
