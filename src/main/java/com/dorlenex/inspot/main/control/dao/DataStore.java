package com.dorlenex.inspot.main.control.dao;

import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.model.Settings;

import java.util.List;

/**
 * Defines operations with application SQLite database.
 */
public interface DataStore {

    /**
     * Tries to get active account for current session
     *
     * @return active {@link Account}
     */
    Account getActiveAccount();

    /**
     * Tries to get {@link Account} by id
     *
     * @param id Id of {@link Account}
     */
    Account getAccount(long id);

    /**
     * Tries to get all stored {@link Account}
     *
     * @return list of {@link Account}
     */
    List<Account> getAccounts();

    /**
     * Tries to get {@link Settings}
     *
     * @return {@link Settings}
     */
    Settings getSettings();

    /**
     * Tries to get {@link Cloud} by id
     *
     * @param id id of {@link Cloud}
     * @return {@link Cloud}
     */
    Cloud getCloud(long id);

    /**
     * Tries to get {@link Cloud} by uid
     *
     * @param uid uid of {@link Cloud}
     * @return {@link Cloud}
     */
    Cloud getCloud(String uid);

    /**
     * Saves {@link Account} in database
     *
     * @param account {@link Account} that should be saved
     * @param activate indicates if given {@link Account} should be
     *                  saved as active account in current session
     * @return ID of saved {@link Account}
     */
    long saveAccount(Account account, boolean activate);

    /**
     * Saves {@link Cloud} in database
     *
     * @param cloud {@link Cloud} that should be saved
     * @return ID of saved {@link Cloud}
     */
    long saveCloud(Cloud cloud);

    /**
     * Saves {@link Settings}
     *
     * @param settings {@link Settings}
     */
    void saveSettings(Settings settings);

    /**
     * Removes given {@link Account}.
     * {@link Account#getId()} and {@link Account#getEmail()} will influence
     * on using the consequence: {@link Account#getId()} -> {@link Account#getEmail()}
     *
     * @param account {@link Account} that should be remove
     * @return {@code true} if {@link Account} successfully removed, otherwise {@code false}
     */
    boolean removeAccount(Account account);

    /**
     * Removes given {@link Cloud}
     *
     * @param cloud {@link Cloud} that should be remove
     * @return {@code true} if {@link Cloud} successfully removed, otherwise {@code false}
     */
    boolean removeCloud(Cloud cloud);

    /**
     * Removes user computed {@link Settings}
     *
     * @return {@code true} if {@link Settings} successfully removed, otherwise {@code false}
     */
    boolean removeSettings();

    /**
     * Dumps database content to the log
     */
    void dumpDatabase();

    /**
     * Drops and recreate tables in database.
     * Note: This operation must be executed with care! And only if data will be reset synchronized.
     */
    void dropTables();
}
