/*
 * Stores the account's identifiers, token, credentials, sync timestamps and assorted flags in two
 * places: an in-memory store reached through UserInfo's shared instance, and an Android
 * SharedPreferences file opened in private mode. The no-Context setters write only to the
 * in-memory store, and every Context-taking setter writes to the preferences file; the seven
 * identifier setters that take a Context also update the in-memory store first. Every preferences
 * accessor lazily opens the file into one static handle and one static editor, which all later
 * calls then reuse whatever Context they receive. Getters return a per-key default when nothing is
 * stored, and setters return the boolean result of a synchronous commit.
 */
package com.norrario.framework.wsl.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrario.framework.CryptoUtils;

public class UserInfoManager {
	
	/**
	 * Name of the preferences file opened by every Context-taking accessor; deletePreferences
	 * clears all keys in this file.
	 */
	private final static String K_PREFS_NAME = "norraRioPreferences";
    
    /**
     * K_UDIdUser has two roles: it indexes the user id in the in-memory store, and in the
     * preferences file it holds the username read and written by retrieveUsernameFromPrefs and
     * setUsernameInPrefs.
     */
    private final static String K_UDIdUser					= "kUDIdUser";
    private final static String K_UDIdAccount				= "kUDIdAccount";
    private final static String K_UDIdNorrarioNumber			= "kUDIdNorrarioNumber";
    private final static String K_UDIdAddressBook			= "kUDIdAddressBook";
    private final static String K_UDFYNumber				= "kUDFYNumber";
    private final static String K_UDToken					= "kUDToken";
    private final static String K_UDRegisterDays			= "kUDRegisterDays";
    private final static String K_UDDateLastCheckSms		= "kUDDateLastCheckSMS";
    private final static String K_UDTotalContacts			= "kUDTotalContacts";
    /**
     * Preferences key under which the Context overloads of setIdUser and retrieveIdUser, and also
     * setIdInPrefs and retrieveIdFromPrefs, keep the user id; the in-memory store uses K_UDIdUser
     * for the same value instead.
     */
    private final static String K_UDIdNumberUser			= "kUDIdNumberUser";
    private final static String K_UDIdConfiguration			= "kUDIdConfiguration";
    /**
     * The value under this key is only ever written as the output of CryptoUtils.encrypt, and it
     * is read back through CryptoUtils.decrypt.
     */
    private final static String K_UDPassword				= "kUDPassword";
    private final static String K_UDDateLastCheckBadge		= "kUDDateLastCheckBadge";
    
    /**
     * These keys exist only in the preferences file. FORCE_IMPORT_CONTACTS_KEY and
     * LAST_SYNC_USER_CONTACTS act as prefixes with a user name appended, so each user gets a
     * separate entry.
     */
    private final static String FIRST_RUN_KEY 				= "FirstRun";
    private final static String REMEMBER_LOGIN_KEY 			= "RememberLogin";
    private final static String FORCE_IMPORT_CONTACTS_KEY 	= "ForceImportContacts";
    private final static String LAST_GET_CONTACTS	 		= "LastGetContacts";
    private final static String LAST_GET_DELETED_CONTACTS	= "LastGetDeletedContacts";
    private final static String LAST_SYNC_CONTACTS	 		= "LastSyncContacts";
    private final static String LAST_SYNC_USER_CONTACTS	 	= "last_sync_user_contacts";
    private final static String REMEMBER_SYNC	 			= "RememberSync";
    private final static String FIRST_LAUNCH_APP			= "FirstLauchApp";
    private final static String FIRST_LAUNCH_LOGIN			= "FirstLauchLogin";
    private final static String SYNCHRONIZED_ACCOUNTS		= "SynchronizedAcc";   
    private final static String DEVICE_MODEL_KEY			= "device_model";
    private final static String DEVICE_ID_KEY				= "device_id";
    private final static String VOICEMAIL_STATUS_KEY			= "voicemail_status";
    private final static String SPEAKER_STATUS_KEY			= "speaker_status";
    
    
    /**
     * Lazily created singleton returned by getSharedInstance. The instance has no fields of its
     * own, so its instance methods read either the in-memory store or the shared static
     * preferences handle.
     */
    private static UserInfoManager mUserInfoManager;
    /**
     * Opened from whichever Context first reaches a preferences accessor and never replaced
     * afterwards, so later Context arguments matter only while this is still null.
     */
    private static SharedPreferences mUserPrefs;
    /**
     * Single editor created from mUserPrefs and reused by every setter and by deletePreferences,
     * each of which commits right after its change.
     */
    private static SharedPreferences.Editor mEditor;
    
    public static void init(Context ctx) {
    }
    
    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized UserInfoManager getSharedInstance() {
        if(mUserInfoManager == null) {
            mUserInfoManager = new UserInfoManager();   
        }
        return mUserInfoManager;
    }
    
    /**
     * Clears every key in the preferences file through the shared editor and commits, leaving the
     * in-memory store untouched. It returns false and does nothing when ctx is null; otherwise it
     * returns the commit result.
     */
    public static boolean deletePreferences(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.clear();
            result = mEditor.commit();
        }
        return result;
    }
    
	/**
	 * Returns null after logging a warning when UserInfo has no store; otherwise it returns
	 * whatever the store gives for aKey. The cast means a non-String value under that key throws
	 * ClassCastException.
	 */
	private String retrieveFromUserInfo(String aKey) {
        String result = null;
        
        if (UserInfo.getSharedInstance().getUserDefaults() != null) {
            result = (String) UserInfo.getSharedInstance().getUserDefaults().get(aKey);
        } else {
            Log.e("Msg", "Warning: standardUserDefaults couldn't be retrieved.");
        }
        
        return result;
    }
    
    /**
     * Static and synchronized on the class object, so writes from different threads are serialized
     * with each other and with getSharedInstance, but not with reads in retrieveFromUserInfo,
     * which is unsynchronized.
     */
    private static synchronized void setInUserInfo(String key, String value) {
        if (UserInfo.getSharedInstance().getUserDefaults() != null) {
            UserInfo.getSharedInstance().getUserDefaults().put(key, value);
        } else {
            Log.e("Msg", "Warning: standardUserDefaults couldn't be retrieved.");
        }
    }
    
    /**
     * The no-argument retrieve methods see only what has been put into the in-memory store, for
     * example by the setters below, and they never fall back to the preferences file.
     */
    public String retrieveIdUser() {
        return retrieveFromUserInfo(K_UDIdUser);
    }
    
    public String retrieveIdAccount() {
        return retrieveFromUserInfo(K_UDIdAccount);
    }
    
    public String retrieveIdNorrarioNumber() {
        return retrieveFromUserInfo(K_UDIdNorrarioNumber);
    }
    
    public String retrieveIdAddressBook() {
        return retrieveFromUserInfo(K_UDIdAddressBook);
    }
    
    public String retrieveNorraRioNumber() {
        return retrieveFromUserInfo(K_UDFYNumber);
    }
    
    public String retrieveToken() {
        return retrieveFromUserInfo(K_UDToken);
    }
    
    public String retrieveRegisterDays() {
        return retrieveFromUserInfo(K_UDRegisterDays);
    }
    
    /**
     * Reads the user id from K_UDIdNumberUser, not K_UDIdUser, so it sees what setIdUser(String,
     * Context) and setIdInPrefs wrote. It returns "" when ctx is null or nothing is stored.
     */
    public String retrieveIdUser(Context ctx) {
        String result = "";
        // A null ctx keeps the empty-string result, and the preferences are not opened.
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDIdNumberUser, "");
        }
        return result;
    }
    
    /**
     * Unlike the user id, the account id uses the same key, K_UDIdAccount, in both stores.
     */
    public String retrieveIdAccount(Context ctx) {
        String result = "";
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDIdAccount, "");
        }
        return result;
    }
    
    /**
     * Same pattern: lazily open the file, then return the stored string or "".
     */
    public String retrieveIdNorrarioNumber(Context ctx) {
        String result = "";
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDIdNorrarioNumber, "");
        }
        return result;
    }

    public String retrieveIdAddressBook(Context ctx) {
        String result = "";
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDIdAddressBook, "");
        }
        return result;
    }
    
    /**
     * Reads K_UDFYNumber, the key that both overloads of setNorraRioNumber write.
     */
    public String retrieveNorraRioNumber(Context ctx) {
        String result = "";
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDFYNumber, "");
        }
        return result;
    }
    
    public String retrieveToken(Context ctx) {
        String result = "";
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDToken, "");
        }
        return result;
    }
    
    /**
     * Defaults to "100" instead of "" when the key has never been written, but a null ctx still
     * yields "".
     */
    public String retrieveRegisterDays(Context ctx) {
        String result = "";
        if (ctx == null) {
            ;
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            result = mUserPrefs.getString(K_UDRegisterDays, "100");
        }
        return result;
    }
    
    /**
     * The no-Context setters update only the in-memory store, so values written here are not seen
     * by the Context-taking getters and do not survive in the preferences file.
     */
    public static void setIdUser(String idUsr) {
        setInUserInfo(K_UDIdUser, idUsr);
    }
    
    public static void setIdAccount(String idAcc) {
        setInUserInfo(K_UDIdAccount, idAcc);
    }
    
    public static void setIdNorrarioNumber(String idFyNum) {
        setInUserInfo(K_UDIdNorrarioNumber, idFyNum);
    }
    
    public static void setIdAddressBook(String idAddBook) {
        setInUserInfo(K_UDIdAddressBook, idAddBook);
    }
    
    public static void setNorraRioNumber(String number) {
        setInUserInfo(K_UDFYNumber, number);
    }
    
    public static void setToken(String token) {
        setInUserInfo(K_UDToken, token);
    }
    
    public static void setRegisterDays(String registerDays) {
        setInUserInfo(K_UDRegisterDays, registerDays);
    }
    
    /**
     * Writes idUsr to the in-memory store under K_UDIdUser, then to the preferences file under
     * K_UDIdNumberUser. It writes nothing and returns false when ctx or idUsr is null; otherwise
     * it returns the commit result. The in-memory write has already happened even if the commit
     * fails.
     */
    public static boolean setIdUser(String idUsr, Context ctx) {
        boolean result = false;
        
        if (ctx != null && idUsr != null) {
            setIdUser(idUsr);
            
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDIdNumberUser, idUsr);
            result = mEditor.commit();
        }
        
        return result;
    }

    /**
     * Same two-store sequence as setIdUser(String, Context), except that K_UDIdAccount is the key
     * in both stores.
     */
    public static boolean setIdAccount(String idAcc, Context ctx) {
        boolean result = false;
        
        if (ctx != null && idAcc != null) {
            setIdAccount(idAcc);
            
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDIdAccount, idAcc);
            result = mEditor.commit();
        }

        return result;
    }
    
    /**
     * In-memory write first, then commit under K_UDIdNorrarioNumber; a null argument skips both.
     */
    public static boolean setIdNorrarioNumber(String idFyNum, Context ctx) {
        boolean result = false;

        if (ctx != null && idFyNum != null) {
            setIdNorrarioNumber(idFyNum);
            
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDIdNorrarioNumber, idFyNum);
            result = mEditor.commit();
        }

        return result;
    }
    
    /**
     * In-memory write first, then commit under K_UDIdAddressBook; a null argument skips both.
     */
    public static boolean setIdAddressBook(String idAddBook, Context ctx) {
        boolean result = false;

        if (ctx != null && idAddBook != null) {
            setIdAddressBook(idAddBook);
            
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDIdAddressBook, idAddBook);
            result = mEditor.commit();
        }

        return result;
    }
    
    /**
     * Writes K_UDFYNumber in both stores, which is the key retrieveNorraRioNumber reads in either
     * overload.
     */
    public static boolean setNorraRioNumber(String number, Context ctx) {
        boolean result = false;
        
        if (ctx != null && number != null) {
            setNorraRioNumber(number);

            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDFYNumber, number);
            result = mEditor.commit();
        }

        return result;
    }
    
    /**
     * In-memory write first, then commit under K_UDToken; a null ctx or token returns false with
     * no write.
     */
    public static boolean setToken(String token, Context ctx) {
        boolean result = false;
        
        if (ctx != null && token != null) {
            setToken(token);
            
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDToken, token);
            result = mEditor.commit();
        }

        return result;
    }
    
    /**
     * The string is stored as given. retrieveRegisterDays(Context) only falls back to "100" when
     * the key is absent, so an empty string written here is returned unchanged.
     */
    public static boolean setRegisterDays(String registerDays, Context ctx) {
        boolean result = false;
        
        if (ctx != null && registerDays != null) {
            setRegisterDays(registerDays);
            
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDRegisterDays, registerDays);
            result = mEditor.commit();
        }

        return result;
    }
    
	/**
	 * Reads K_UDIdUser from the preferences file, the key setUsernameInPrefs writes, and returns
	 * "" when ctx is null or nothing is stored.
	 */
	public static String retrieveUsernameFromPrefs(Context ctx) {
		String username = "";
		if (ctx == null) {
		} else {
			if (mUserPrefs == null) {
				mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
			}
			username = mUserPrefs.getString(K_UDIdUser, "");
		}
		return username;
	}
  
    /**
     * Reads the stored ciphertext, defaulting to "", and decrypts it with CryptoUtils using the
     * same key string that setPasswordInPrefs encrypts with. Any exception from decryption is
     * swallowed and leaves the result as "". The annotation only silences Android lint's API-level
     * check.
     */
    @SuppressLint("NewApi")
    public static String retrievePasswordFromPrefs(Context ctx) {
        String password = "";
        if (ctx == null) {
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            try {
                password = CryptoUtils.decrypt("ENCRYPTION_KEY_PLACEHOLDER", mUserPrefs.getString(K_UDPassword, ""));
            } catch (Exception e) {}
        }
        return password;
    }
    
    /**
     * Reads the same key as retrieveIdUser(Context), so both return the same value.
     */
    public static String retrieveIdFromPrefs(Context ctx) {
        String id = "";
        if (ctx == null) {
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            id = mUserPrefs.getString(K_UDIdNumberUser, "");
        }
        return id;
    }
    
	/**
	 * Writes the username under K_UDIdUser in the preferences file only; the in-memory store keeps
	 * whatever it had under that key.
	 */
	public static boolean setUsernameInPrefs(Context ctx, String username) {
		boolean result = false;
		if (ctx != null && username != null) {
			if (mUserPrefs == null) {
				mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
			}
			if (mEditor == null) {
				mEditor = mUserPrefs.edit();
			}
			mEditor.putString(K_UDIdUser, username);
			result = mEditor.commit();
		}
		return result;
	}
  
    /**
     * Encrypts the password with CryptoUtils before storing it, under the key string that
     * retrievePasswordFromPrefs decrypts with; changing one without the other makes stored
     * passwords unreadable.
     */
    @SuppressLint("NewApi")
    public static boolean setPasswordInPrefs(Context ctx, String password) {
        boolean result = false;
        if (ctx != null && password != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            // If encryption throws, the stack trace is printed and no put happens, but the commit
            // below still runs. The returned flag then reflects only the commit, and any
            // previously stored ciphertext stays in place.
            try {
                mEditor.putString(K_UDPassword, CryptoUtils.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password));
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = mEditor.commit();
        }
        return result;
    }
    
    /**
     * Shares K_UDIdNumberUser with setIdUser(String, Context) but skips the in-memory store.
     */
    public static boolean setIdInPrefs(Context ctx, String id) {
        boolean result = false;
        if (ctx != null && id != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDIdNumberUser, id);
            result = mEditor.commit();
        }
        return result;
    }
    
    /**
     * Returns the stored configuration string, or "" when ctx is null or nothing is stored.
     */
    public static String retrieveConfigurationFromPrefs(Context ctx) {
        String id = "";
        if (ctx == null) {
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            id = mUserPrefs.getString(K_UDIdConfiguration, "");
        }
        return id;
    }
    
    /**
     * A null ctx or config returns false without touching the file.
     */
    public static boolean setConfigurationInPrefs(Context ctx, String config) {
        boolean result = false;
        if (ctx != null && config != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDIdConfiguration, config);
            result = mEditor.commit();
        }
        return result;
    }
    
    /**
     * Defaults to "0" when the key is absent, unlike retrieveDateLastCheckBadge, which defaults to
     * "". The date is kept as an opaque string, and no parsing happens here.
     */
    public static String retrieveDateLastCheckSms(Context ctx) {
        String date = "";
        if (ctx == null) {
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            date = mUserPrefs.getString(K_UDDateLastCheckSms, "0");
        }
        return date;
    }
    
    /**
     * Stores the date string exactly as given; null is rejected with a false result.
     */
    public static boolean setDateLastCheckSms(Context ctx, String date) {
        boolean result = false;
        if (ctx != null && date != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDDateLastCheckSms, date);
            result = mEditor.commit();
        }
        return result;
    }
    
    /**
     * Defaults to "" when absent, so a caller cannot read this value as "0" the way the SMS check
     * date defaults.
     */
    public static String retrieveDateLastCheckBadge(Context ctx) {
        String date = "";
        if (ctx == null) {
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            date = mUserPrefs.getString(K_UDDateLastCheckBadge, "");
        }
        return date;
    }
    
    public static boolean setDateLastCheckBadge(Context ctx, String date) {
        boolean result = false;
        if (ctx != null && date != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putString(K_UDDateLastCheckBadge, date);
            result = mEditor.commit();
        }
        return result;
    }
    
    /**
     * Returns 0 both when ctx is null and when no count was stored, so callers cannot tell those
     * cases apart.
     */
    public static int retrieveTotalContacts(Context ctx) {
        int total = 0;
        if (ctx == null) {
        } else {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            total = mUserPrefs.getInt(K_UDTotalContacts, 0);
        }
        return total;
    }
    
    /**
     * Only ctx is checked; num is a primitive, so any int, including a negative one, is stored as
     * is.
     */
    public static boolean setTotalContacts(Context ctx, int num) {
        boolean result = false;
        if (ctx != null) {
            if (mUserPrefs == null) {
                mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
            }
            if (mEditor == null) {
                mEditor = mUserPrefs.edit();
            }
            mEditor.putInt(K_UDTotalContacts, num);
            result = mEditor.commit();
        }
        return result;
    }
	
	/**
	 * From here on, ctx is not null-checked. If it is null and mUserPrefs has not been opened yet,
	 * the getSharedPreferences call throws NullPointerException. Defaulting to true makes a file
	 * without this key, including one emptied by deletePreferences, read as a first run.
	 */
	public static boolean isFirstRun(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getBoolean(FIRST_RUN_KEY, true);
	}

	/**
	 * Commits immediately and returns the commit result; the same rule applies to the setters that
	 * follow.
	 */
	public static boolean setFirstRun(Context ctx, boolean isFirstRun) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putBoolean(FIRST_RUN_KEY, isFirstRun);
		return mEditor.commit();
	}
	
	/**
	 * Defaults to false, so login is not remembered until a true value has been committed.
	 */
	public static boolean getRememberLogin(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getBoolean(REMEMBER_LOGIN_KEY, false);
	}

	/**
	 * Stores the flag passed in under REMEMBER_LOGIN_KEY, which getRememberLogin reads.
	 */
	public static boolean setRememberLogin(Context ctx, boolean isFirstRun) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putBoolean(REMEMBER_LOGIN_KEY, isFirstRun);
		return mEditor.commit();
	}
	
	/**
	 * The key is the prefix plus userName, for example "u1" gives "ForceImportContactsu1", and a
	 * null userName gives "ForceImportContactsnull" through string concatenation. An unseen user
	 * defaults to true.
	 */
	public static boolean getForceImportContacts(Context ctx, String userName) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getBoolean(FORCE_IMPORT_CONTACTS_KEY + userName, true);
	}

	/**
	 * Must be given the same userName string as getForceImportContacts, or the flag lands under a
	 * different key.
	 */
	public static boolean setForceImportContacts(Context ctx, boolean isFirstRun, String userName) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putBoolean(FORCE_IMPORT_CONTACTS_KEY + userName, isFirstRun);
		return mEditor.commit();
	}
	
	/**
	 * Returns the stored string, or "0" when nothing is stored.
	 */
	public static String getLastContacts(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getString(LAST_GET_CONTACTS, "0");
	}

	public static boolean setLastContacts(Context ctx, String date) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putString(LAST_GET_CONTACTS, date);
		return mEditor.commit();
	}
	
	/**
	 * Returns the stored string, or "0" when nothing is stored, matching getLastContacts.
	 */
	public static String getLastDeletedContacts(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getString(LAST_GET_DELETED_CONTACTS, "0");
	}

	public static boolean setLastDeletedContacts(Context ctx, String date) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putString(LAST_GET_DELETED_CONTACTS, date);
		return mEditor.commit();
	}
	
	/**
	 * Stored as a long; returns 0 when absent.
	 */
	public static long getLastSyncContacts(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getLong(LAST_SYNC_CONTACTS, 0);
	}

	/**
	 * The value is stored as given, with no check that it is non-negative or later than the
	 * previous one.
	 */
	public static boolean setLastSyncContacts(Context ctx, long dateMillis) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putLong(LAST_SYNC_CONTACTS, dateMillis);
		return mEditor.commit();
	}
	
	/**
	 * Per-user key, for example "u1" gives "last_sync_user_contactsu1". The default of -1 lets
	 * callers tell an absent entry from a stored 0, unlike getLastSyncContacts.
	 */
	public static long getLastSyncUserContacts(Context ctx, String userName) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getLong(LAST_SYNC_USER_CONTACTS + userName, -1L);
	}
	
	/**
	 * Uses the same prefix-plus-userName key as getLastSyncUserContacts, so both must receive
	 * identical user names.
	 */
	public static boolean setLastSyncUserContacts(Context ctx, String userName, long dateMillis) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putLong(LAST_SYNC_USER_CONTACTS + userName, dateMillis);
		return mEditor.commit();
	}
	
	/**
	 * Stored as a long under REMEMBER_SYNC; returns 0 when absent.
	 */
	public static long getRememberSync(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getLong(REMEMBER_SYNC, 0);
	}

	public static boolean setRememberSync(Context ctx, long dateMillis) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putLong(REMEMBER_SYNC, dateMillis);
		return mEditor.commit();
	}
	
	/**
	 * Defaults to true until setFirstLaunchApp commits a value.
	 */
	public static boolean getFirstLaunchApp(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getBoolean(FIRST_LAUNCH_APP, true);
	}

	public static boolean setFirstLaunchApp(Context ctx, boolean firstLaunch) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putBoolean(FIRST_LAUNCH_APP, firstLaunch);
		return mEditor.commit();
	}
	
	/**
	 * Reads FIRST_LAUNCH_LOGIN and defaults to true, like getFirstLaunchApp.
	 */
	public static boolean getFirstLogin(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getBoolean(FIRST_LAUNCH_LOGIN, true);
	}

	public static boolean setFirstLogin(Context ctx, boolean firstLogin) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putBoolean(FIRST_LAUNCH_LOGIN, firstLogin);
		return mEditor.commit();
	}
 	
	/**
	 * Returns the stored accounts string as one value, or "" when absent; no splitting happens
	 * here.
	 */
	public static String getSyncAccounts(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getString(SYNCHRONIZED_ACCOUNTS, "");
	}

	/**
	 * Unlike the earlier String setters, accounts is not null-checked. SharedPreferences treats a
	 * null value as removal of the key, so getSyncAccounts then returns "".
	 */
	public static boolean setSyncAccounts(Context ctx, String accounts) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putString(SYNCHRONIZED_ACCOUNTS, accounts);
		return mEditor.commit();
	}
	
	/**
	 * Returns the stored model string, or "" when absent.
	 */
	public static String getDeviceModel(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getString(DEVICE_MODEL_KEY, "");
	}

	/**
	 * A null device_model removes the key through the same null-as-removal rule.
	 */
	public static boolean setDeviceModel(Context ctx, String device_model) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putString(DEVICE_MODEL_KEY, device_model);
		return mEditor.commit();
	}
	
	/**
	 * Returns the stored id string, or "" when absent.
	 */
	public static String getDeviceId(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getString(DEVICE_ID_KEY, "");
	}

	/**
	 * A null device_id removes the key, so getDeviceId falls back to "".
	 */
	public static boolean setDeviceId(Context ctx, String device_id) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putString(DEVICE_ID_KEY, device_id);
		return mEditor.commit();
	}
	
	/**
	 * The status is kept as a string, and "" is returned when nothing is stored.
	 */
	public static String getVoicemailStatus(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getString(VOICEMAIL_STATUS_KEY, "");
	}

	/**
	 * A null status removes the key rather than storing null.
	 */
	public static boolean setVoicemailStatus(Context ctx, String status) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putString(VOICEMAIL_STATUS_KEY, status);
		return mEditor.commit();
	}
	
	/**
	 * Defaults to false when no status has been committed.
	 */
	public static boolean getSpeakerStatus(Context ctx) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mUserPrefs.getBoolean(SPEAKER_STATUS_KEY, false);
	}

	/**
	 * Stores the boolean under SPEAKER_STATUS_KEY and commits right away.
	 */
	public static boolean setSpeakerStatus(Context ctx, boolean status) {
		if (mUserPrefs == null) {
			mUserPrefs = ctx.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mUserPrefs.edit();
		}
		mEditor.putBoolean(SPEAKER_STATUS_KEY, status);
		return mEditor.commit();
	}
}
