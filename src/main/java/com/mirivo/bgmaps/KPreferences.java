/*
 * Settings screen built from the preferences XML resource. onCreate looks up each preference by
 * key, skips any key that is not found, fills list and checkbox values from the app-wide
 * configuration objects on BGMapsApp, and attaches listeners that write each new value back and
 * persist it. Other entries open a web link, an email chooser or other activities. The exit entry
 * returns a result carrying MenuItem=Exit to the caller. SetProfileMenu sets up the login/profile
 * entry according to whether the logged user is anonymous, and it runs again when the login or
 * profile screen returns through onActivityResult.
 */
package com.mirivo.bgmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.mirivo.bgmaps.Config.Cfg_Orientation;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.profile.LoginForm;
import com.mirivo.bgmaps.profile.ProfileScreen;

public class KPreferences extends PreferenceActivity {

    /**
     * The request codes only need to differ from each other. onActivityResult checks for the login
     * and profile codes, so a result for the cache code falls through both branches.
     */
    private final int ReqCode_LoginForm = 12345;
    private final int ReqCode_ProfileForm = 123456;
    private final int ReqCode_CacheCity = 123457;

    /**
     * These fields hold the results of onCreate's lookups, and each one stays null when its key is
     * absent from the XML.
     */
    private Preference m_Pref_RateUs;
    private Preference m_Pref_Improve;

    private Preference m_Pref_About;
    private Preference m_Pref_Exit;

    private Preference m_Pref_LoginForm;

    private ListPreference m_Pref_MapZoom;
    private ListPreference m_Pref_FakeScale;
    private Preference m_Pref_ResetCFG;

    private ListPreference m_Pref_LocationsDistance;
    private ListPreference m_Pref_LocationsInterval;

    private ListPreference m_Pref_ScreenOrientation;

    private Preference m_Pref_News;

    private Preference m_help_gplus;
    private Preference m_help_faq;

    private Preference m_Pref_CacheCity;

    private CheckBoxPreference m_Pref_show_poi_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // m_iCount is static, so it counts onCreate calls across all instances in the process.
            // It only feeds the log line.
            m_iCount++;
            K_log.i("KPreferences -> onCreate " + m_iCount);
            super.onCreate(savedInstanceState);
            // Every findPreference below searches this inflated hierarchy, so it must run first. A
            // key that is not in the XML gives null, and each block checks for that.
            addPreferencesFromResource(R.xml.preferences);
            //Добави Link
            m_Pref_RateUs = findPreference("pref_rateus");
            // Each block follows the same pattern: look up by key, skip on null, and attach a
            // listener that catches and logs its own exceptions and returns true to mark the event
            // handled.
            if (m_Pref_RateUs != null) {
                m_Pref_RateUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // If no app can handle the store link, startActivity throws and the
                            // catch only logs the exception.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirivo.bgmaps"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_Pref_Improve = findPreference("pref_improve");
            if (m_Pref_Improve != null) {
                m_Pref_Improve.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // The ACTION_SEND intent carries the support address, a localized
                            // subject and a one-space body. The chooser titled SendEmail lets the
                            // user pick the mail app.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Proposal));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, " ");

                            emailIntent.setType("plain/text");
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.SendEmail)));
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_Pref_About = findPreference("pref_about");
            if (m_Pref_About != null) {
                m_Pref_About.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // The About dialog receives the service and device info held by the
                            // application object.
                            K_Dialogs.About(KPreferences.this, BGMapsApp.sInstance.m_InfoFromService, BGMapsApp.sInstance.m_InfoFromDevice);
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_Pref_Exit = findPreference("pref_exit");
            if (m_Pref_Exit != null) {
                m_Pref_Exit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // setResult has to come before finish, because the result is handed to
                            // the caller when finish runs. The caller then sees RESULT_OK with
                            // MenuItem=Exit.
                            Intent data = new Intent();
                            data.putExtra("MenuItem", "Exit");
                            setResult(RESULT_OK, data);
                            finish();
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_Pref_FakeScale = (ListPreference) findPreference("pref_fakescale");
            if (m_Pref_FakeScale != null) {
                m_Pref_FakeScale.setNegativeButtonText(R.string.Otkaz);
                // The list shows a selection only when one of its entry values equals this text
                // exactly. For example, a FakeScale of 1 is written as "1.0", not "1".
                String curVal = String.valueOf(BGMapsApp.m_MapConfig.FakeScale);
                m_Pref_FakeScale.setValue(curVal);
                m_Pref_FakeScale.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                try {
                                    // If parsing fails, nothing is saved and no file is deleted,
                                    // but returning true still lets the list keep the new text.
                                    BGMapsApp.m_MapConfig.FakeScale = Double.parseDouble((String) newValue);
                                    BGMapsApp.m_MapConfig.Save();
                                    //FakeScale - влиза в сила
                                    //поради това регионите (лист с файлове и адреси) трябва да се анулират
                                    BGMapsApp.sInstance.m_Data.m_Scales.__DeleteFile();
                                    BGMapsApp.sInstance.m_Data.m_Regions.__DeleteFile();
                                } catch (NumberFormatException ex) {
                                    K_log.e(ex.toString());
                                }
                                return true;
                            }
                        }
                );
            }
            m_Pref_MapZoom = (ListPreference) findPreference("pref_mapzoom");
            if (m_Pref_MapZoom != null) {
                m_Pref_MapZoom.setNegativeButtonText(R.string.Otkaz);
                // ZoomPercent is an int, so this text has no decimal part, for example "100".
                String curVal = String.valueOf(BGMapsApp.m_MapConfig.ZoomPercent);
                m_Pref_MapZoom.setValue(curVal);
                m_Pref_MapZoom.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                try {
                                    // FocusCircle.Draw reads ZoomPercent each time it draws, where
                                    // it divides the marker sizes, so the new value takes effect
                                    // on the next draw.
                                    BGMapsApp.m_MapConfig.ZoomPercent = Integer.parseInt((String) newValue);
                                    BGMapsApp.m_MapConfig.Save();
                                } catch (NumberFormatException ex) {
                                    K_log.e(ex.toString());
                                }
                                return true;
                            }
                        }
                );
            }
            m_Pref_ResetCFG = findPreference("pref_reset");
            if (m_Pref_ResetCFG != null) {
                m_Pref_ResetCFG.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Only the positive button resets anything. The null negative listener
                            // just dismisses the dialog.
                            new AlertDialog.Builder(KPreferences.this)
                                    .setTitle("Фабрични настройки")
                                    .setMessage("Изтриване на направените настройки")
                                    .setPositiveButton("Изтриване", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This handler runs after the click listener has
                                            // returned, outside the try that wraps the dialog's
                                            // construction, so its exceptions are not caught
                                            // there.
                                            BGMapsApp.m_MapConfig.ClearStoredData();
                                            BGMapsApp.m_LocationOptions.ClearStoredData();
                                            BGMapsApp.sInstance.m_LoggedUser.ClearStoredData();
                                            // The factory scale factor needs new scales and
                                            // regions, as a change of the factor does.
                                            BGMapsApp.sInstance.m_Data.m_Scales.__DeleteFile();
                                            BGMapsApp.sInstance.m_Data.m_Regions.__DeleteFile();
                                            // A new SelectedLayer(-1, -1) replaces the current
                                            // layer and is saved at once, so the stored layer is
                                            // reset along with the other stores.
                                            BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(-1, -1);
                                            BGMapsApp.sInstance.m_currentLayer.Save();
                                            // Nothing here reloads the cleared values into the
                                            // running screens, which is why the toast asks for a
                                            // restart.
                                            Toast.makeText(BGMapsApp.sInstance.getApplicationContext(), getString(R.string.SettingsResetPleaseRestart), Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .setNegativeButton("Назад", null)
                                    .show();

                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_Pref_LocationsDistance = (ListPreference) findPreference("pref_gps_distance");
            if (m_Pref_LocationsDistance != null) {
                m_Pref_LocationsDistance.setNegativeButtonText(R.string.Otkaz);
                // The distance is seeded from the location options rather than from the list's own
                // stored value.
                String curVal = String.valueOf(BGMapsApp.m_LocationOptions.Distance);
                m_Pref_LocationsDistance.setValue(curVal);
                m_Pref_LocationsDistance.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                try {
                                    // Store persists the distance. The toast tells the user the
                                    // value applies only after a restart, and this code does not
                                    // pass it to any running location request.
                                    BGMapsApp.m_LocationOptions.Distance = Integer.parseInt((String) newValue);
                                    BGMapsApp.m_LocationOptions.Store();
                                    Toast.makeText(BGMapsApp.sInstance.getApplicationContext(), getString(R.string.NewSettingsWorksAfterRestart), Toast.LENGTH_LONG).show();
                                } catch (NumberFormatException ex) {
                                    K_log.e(ex.toString());
                                }
                                return true;
                            }
                        }
                );
            }
            m_Pref_LocationsInterval = (ListPreference) findPreference("pref_gps_interval");
            if (m_Pref_LocationsInterval != null) {
                m_Pref_LocationsInterval.setNegativeButtonText(R.string.Otkaz);
                String curVal = String.valueOf(BGMapsApp.m_LocationOptions.Interval);
                m_Pref_LocationsInterval.setValue(curVal);
                m_Pref_LocationsInterval.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                try {
                                    // The interval list works the same way as the distance list
                                    // above.
                                    BGMapsApp.m_LocationOptions.Interval = Integer.parseInt((String) newValue);
                                    BGMapsApp.m_LocationOptions.Store();
                                    Toast.makeText(BGMapsApp.sInstance.getApplicationContext(), getString(R.string.NewSettingsWorksAfterRestart), Toast.LENGTH_LONG).show();
                                } catch (NumberFormatException ex) {
                                    K_log.e(ex.toString());
                                }
                                return true;
                            }
                        }
                );
            }
            //-- Orientation
            m_Pref_ScreenOrientation = (ListPreference) findPreference("pref_screen_orientation");
            if (m_Pref_ScreenOrientation != null) {
                // The current orientation comes from the application object, and it is turned into
                // text so it can match a list entry value.
                String curVal = String.valueOf(BGMapsApp.sInstance.GetScrOrientation());
                m_Pref_ScreenOrientation.setValue(curVal);
                m_Pref_ScreenOrientation.setNegativeButtonText(R.string.Otkaz);
                m_Pref_ScreenOrientation.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                try {
                                    int scr_o = Integer.parseInt((String) newValue);
                                    // The value is persisted through a new K_Storage first and
                                    // then set on the application object, so both hold it before
                                    // the comparison below.
                                    Cfg_Orientation.Store(new K_Storage(), scr_o);
                                    BGMapsApp.sInstance.SetScrOrientation(scr_o);
                                    // When the activity's requested orientation differs from the
                                    // new choice, the screen closes. The listener still returns
                                    // true, so the list keeps the new value.
                                    if (KPreferences.this.getRequestedOrientation() != scr_o) {
                                        //трябва да ресетна този екран
                                        finish();
                                    }
                                } catch (NumberFormatException ex) {
                                    K_log.e(ex.toString());
                                }
                                return true;
                            }
                        }
                );
            }
            m_Pref_News = findPreference("pref_news");
            if (m_Pref_News != null) {
                m_Pref_News.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = new Intent(KPreferences.this, NewsActivity.class);
                            // The application version is passed as the Title extra of the news
                            // screen.
                            intent.putExtra("Title", BGMapsApp.sInstance.m_InfoFromDevice.applicationVersion);
                            startActivity(intent);
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_help_gplus = findPreference("help_gplus");
            if (m_help_gplus != null) {
                m_help_gplus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/000000000000000000000/posts"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            m_help_faq = findPreference("help_help");
            if (m_help_faq != null) {
                m_help_faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = new Intent(KPreferences.this, faq.class);
                            startActivity(intent);
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });

            }
            m_Pref_show_poi_icon = (CheckBoxPreference) findPreference("pref_show_poi_icon");

            if (m_Pref_show_poi_icon != null) {
                // The checkbox starts from the POI manager's in-memory flag.
                m_Pref_show_poi_icon.setChecked(BGMapsApp.sInstance.m_POI_Manager.m_bDrawPoiIcon);
                m_Pref_show_poi_icon.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // newValue is compared as text, so a Boolean true becomes "true"
                                // and anything else counts as unchecked.
                                final boolean bItemChecked = newValue.toString().equalsIgnoreCase("true");
                                BGMapsApp.sInstance.m_POI_Manager.m_bDrawPoiIcon = bItemChecked;

                                // The flag is changed in memory first, and then ShowIcon_Save
                                // persists it.
                                BGMapsApp.sInstance.m_POI_Manager.ShowIcon_Save();
                                return true;
                            }
                        }
                );
            }
            m_Pref_CacheCity = findPreference("pref_cache_current_city");
            if (m_Pref_CacheCity != null) {
                m_Pref_CacheCity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = new Intent(KPreferences.this, CacheActivity.class);
                            // This activity is started for a result, but onActivityResult has no
                            // branch for ReqCode_CacheCity.
                            startActivityForResult(intent, ReqCode_CacheCity);
                        } catch (Exception ex) {
                            K_log.e(ex.toString());
                        }
                        return true;
                    }
                });
            }
            //set profile menu
            SetProfileMenu();
        } catch (Exception ex) {
            // If an exception stops setup partway, the preferences after that point have no
            // listeners, and the exception is only logged.
            K_log.e(ex.toString());
        }
    }

    /**
     * SetProfileMenu sets the title, summary and click target from the current login state. A
     * preference holds a single click listener, so calling this again replaces the previous
     * target.
     */
    private void SetProfileMenu() {
        m_Pref_LoginForm = findPreference("pref_loginregister");
        if (m_Pref_LoginForm == null)
            return;
        // An anonymous user gets the login/register form. A logged user gets the profile screen,
        // each under its own request code.
        if (BGMapsApp.sInstance.m_LoggedUser.IsAnonymous()) {
            m_Pref_LoginForm.setTitle(R.string.LoginRegister);
            m_Pref_LoginForm.setSummary(R.string.LoginRegisterDetails);
            m_Pref_LoginForm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(KPreferences.this, LoginForm.class);
                        startActivityForResult(intent, ReqCode_LoginForm);
                    } catch (Exception ex) {
                        K_log.e(ex.toString());
                    }
                    return true;
                }
            });
        } else {
            //logged
            m_Pref_LoginForm.setTitle(R.string.Profile);
            m_Pref_LoginForm.setSummary(R.string.ProfileDescription);
            m_Pref_LoginForm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(KPreferences.this, ProfileScreen.class);
                        startActivityForResult(intent, ReqCode_ProfileForm);
                    } catch (Exception ex) {
                        K_log.e(ex.toString());
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes rebuild the entry whatever resultCode is, so even a cancelled login
        // re-reads the login state.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ReqCode_LoginForm) {
            SetProfileMenu();
        } else if (requestCode == ReqCode_ProfileForm) {
            SetProfileMenu();
        }
    }

    /**
     * This counter is static, so it survives across activity instances for the life of the
     * process.
     */
    private static int m_iCount = 0;
}
