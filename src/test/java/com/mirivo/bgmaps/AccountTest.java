/*
 * Robolectric tests of the account screens against the replacement service that AppHost starts.
 * They cover login, registration, lost and changed passwords, profile edits, logout, a restart
 * with the saved account, the password rules and the empty-field checks. Most tests bring the
 * service up and walk through the first-run screens to the map, then drive the forms by typing
 * into fields and clicking buttons. Between steps, AppHost.settle waits for background tasks and
 * the main looper. Activities that a screen starts for result are created by AppHost.opened, and
 * AppHost.returnTo hands their results back.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.mirivo.bgmaps.Definitions.K3_Password_Rules;
import com.mirivo.bgmaps.profile.ChangePassword;
import com.mirivo.bgmaps.profile.LoggedUser;
import com.mirivo.bgmaps.profile.LoginForm;
import com.mirivo.bgmaps.profile.LostPasswordForm;
import com.mirivo.bgmaps.profile.ProfileForm;
import com.mirivo.bgmaps.profile.ProfileScreen;
import com.mirivo.bgmaps.profile.RegisterForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives each test a simulated Android environment, so activities, toasts and dialogs
 * run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** What an edit dialog's OK hands the preference's change listener. */
	private static boolean edit(PreferenceActivity a, String key, String value) {
		Preference p = a.findPreference(key);
		// Calls the listener directly, as the dialog would; false means the value was refused and
		// not stored.
		boolean taken = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		// Lets any save the listener started against the service finish before the test reads the
		// result.
		AppHost.settle();
		return taken;
	}

	private static String text(int id) {
		// Expected texts come from the app's own resources, so the assertions follow whatever the
		// strings currently say.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Clicks OK on the latest alert and returns its message. */
	private static String answerAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click, which dismisses the dialog; these alerts are
		// answered with their neutral button.
		String msg = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.settle();
		return msg;
	}

	/** An account of its own for a test that changes it (the service keeps accounts across tests). */
	private static String newAccount(String pass) {
		// nanoTime makes each address new, so registering it never clashes with an earlier
		// account.
		String email = "acc" + System.nanoTime() + "@example.com";
		// Registers through the data service rather than the form. A reply starting with "true" is
		// success, and the reply itself becomes the failure message.
		String r = BGMapsApp.m_android_dataService.RegisterBG("dev", email, pass, "Петър", "Петров", "");
		assertTrue(r, r.startsWith("true"));
		return email;
	}

	private static LoginForm loginForm(KPreferences prefs) {
		SettingsTest.click(prefs, "pref_loginregister");
		// opened fails unless the login/register preference started LoginForm, which it does for a
		// user who is not logged in.
		return AppHost.opened(prefs, LoginForm.class);
	}

	private static boolean logIn(LoginForm login, String email, String pass) {
		AppHost.type(login, R.id.et_email, email);
		AppHost.type(login, R.id.et_password, pass);
		AppHost.click(login, R.id.btn_login);
		// A successful login finishes the form and a refused one leaves it open, so isFinishing
		// tells which happened.
		return login.isFinishing();
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		KPreferences prefs = SettingsTest.openSettings(main);
		LoginForm login = loginForm(prefs);
		// A wrong password shows the WrongEmailPassword toast and keeps the form open.
		assertFalse(logIn(login, "test@example.com", "wrong"));
		assertEquals(text(R.string.WrongEmailPassword), ShadowToast.getTextOfLatestToast());
		// the anonymous session runs on: still anonymous, its info kept for the screens that read it
		assertTrue(BGMapsApp.sInstance.m_LoggedUser.IsAnonymous());
		assertNotNull(BGMapsApp.sInstance.m_InfoFromService);
		assertTrue(logIn(login, "test@example.com", "secret"));
		AppHost.returnTo(prefs, login);
		// After the result is handed back, the preference title changes from login/register to
		// Profile.
		assertEquals(text(R.string.Profile), prefs.findPreference("pref_loginregister").getTitle().toString());
		assertEquals("Иван", BGMapsApp.sInstance.m_LoggedUser.GetFirstName());
	}

	@Test
	public void registerThenLogInWithTheNewAccount() throws Exception {
		AppHost.serviceUp();
		KPreferences prefs = SettingsTest.openSettings(AppHost.startToMap());
		LoginForm login = loginForm(prefs);
		AppHost.click(login, R.id.tv_register);
		RegisterForm reg = AppHost.opened(login, RegisterForm.class);
		String email = "reg" + System.nanoTime() + "@example.com";
		AppHost.type(reg, R.id.et_fname, "Мария");
		AppHost.type(reg, R.id.et_lname, "Иванова");
		AppHost.type(reg, R.id.et_email, email);
		AppHost.type(reg, R.id.et_pass, "abc12");
		AppHost.type(reg, R.id.et_pass2, "abc12");
		AppHost.click(reg, R.id.custom_btn_send);
		// Registration ends with a confirmation alert, and answering it finishes the register
		// form.
		assertEquals(text(R.string.RegistrationConfirmMessage), answerAlert());
		AppHost.returnTo(login, reg);
		// The register form's result puts the new address into the login form's email field, so
		// only the password has to be typed.
		assertEquals(email, ((EditText) login.findViewById(R.id.et_email)).getText().toString());
		AppHost.type(login, R.id.et_password, "abc12");
		AppHost.click(login, R.id.btn_login);
		assertTrue(login.isFinishing());
		assertEquals("Мария", BGMapsApp.sInstance.m_LoggedUser.GetFirstName());
	}

	@Test
	public void recoverLostPasswordThenLogInWithIt() throws Exception {
		AppHost.serviceUp();
		KPreferences prefs = SettingsTest.openSettings(AppHost.startToMap());
		String email = newAccount("old11");
		LoginForm login = loginForm(prefs);
		// The account's address is not typed anywhere yet, so the first request below must fail
		// with an ErrorBGmaps alert and leave the form open.
		AppHost.type(login, R.id.et_email, "nobody" + System.nanoTime() + "@example.com");
		AppHost.click(login, R.id.tv_recoverpassword);
		LostPasswordForm lost = AppHost.opened(login, LostPasswordForm.class);
		AppHost.type(lost, R.id.et_newpass1, "new22");
		AppHost.type(lost, R.id.et_newpass2, "new22");
		AppHost.click(lost, R.id.btn_password);
		assertTrue(answerAlert().startsWith(text(R.string.ErrorBGmaps)));
		assertFalse(lost.isFinishing());
		AppHost.type(lost, R.id.et_email, email);
		AppHost.click(lost, R.id.btn_password);
		assertEquals(text(R.string.PasswordChangeConfirmation), answerAlert());
		AppHost.returnTo(login, lost);
		// The lost-password flow set the account's password to new22 directly, so logging in with
		// it succeeds.
		assertTrue(logIn(login, email, "new22"));
	}

	@Test
	public void changePasswordIsUsedByTheNextCheckAndLogin() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		String email = newAccount("old11");
		// Logs in through the application object, skipping the login form.
		assertTrue(BGMapsApp.sInstance.LogInBG(email, "old11"));
		KPreferences prefs = SettingsTest.openSettings(main);
		SettingsTest.click(prefs, "pref_loginregister");
		ProfileScreen profile = AppHost.opened(prefs, ProfileScreen.class);
		SettingsTest.click(profile, "password_change");
		ChangePassword change = AppHost.opened(profile, ChangePassword.class);
		AppHost.type(change, R.id.et_oldpass, "wrong");
		AppHost.type(change, R.id.et_pass, "new22");
		AppHost.type(change, R.id.et_pass2, "new22");
		AppHost.click(change, R.id.btn_changepassword);
		// A wrong old password is reported with an InvalidPass toast rather than a service alert.
		assertEquals(text(R.string.InvalidPass), ShadowToast.getTextOfLatestToast());
		AppHost.type(change, R.id.et_oldpass, "old11");
		AppHost.click(change, R.id.btn_changepassword);
		assertEquals(text(R.string.PasswordChanged), answerAlert());
		assertTrue(change.isFinishing());
		// LoggedUser(true) reads the saved account, which now holds the new password.
		assertEquals("new22", new LoggedUser(true).BG_Password);
		// the next change checks against the new password; the service refuses one it no longer has
		change = AppHost.create(ChangePassword.class, null);
		// Changes the service's password to other3 behind the app's back. The local check against
		// new22 then passes, but the service refuses, giving the not_PasswordChanged alert and
		// leaving the form open.
		BGMapsApp.m_android_dataService.LostPassword("dev", email, "other3");
		AppHost.type(change, R.id.et_oldpass, "new22");
		AppHost.type(change, R.id.et_pass, "new33");
		AppHost.type(change, R.id.et_pass2, "new33");
		AppHost.click(change, R.id.btn_changepassword);
		assertTrue(answerAlert().startsWith(text(R.string.not_PasswordChanged)));
		assertFalse(change.isFinishing());
	}

	@Test
	public void profileEditsAreSavedToTheService() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		String email = newAccount("pass1");
		assertTrue(BGMapsApp.sInstance.LogInBG(email, "pass1"));
		KPreferences prefs = SettingsTest.openSettings(main);
		SettingsTest.click(prefs, "pref_loginregister");
		ProfileScreen profile = AppHost.opened(prefs, ProfileScreen.class);
		// An empty first name is refused by the change listener.
		assertFalse(edit(profile, "fname", ""));
		assertTrue(edit(profile, "fname", "Елена"));
		assertTrue(edit(profile, "gsm", "0899111222"));
		// A fresh LoggedUser of type BGMAPS is filled from the service to see what was saved; the
		// last name is still the one given at registration.
		LoggedUser read = new LoggedUser(false);
		read.Type = "BGMAPS";
		assertTrue(BGMapsApp.m_android_dataService.GetProfileFromBGMAPS(read));
		assertEquals("Елена", read.GetFirstName());
		assertEquals("Петров", read.GetLastName());
		assertEquals("0899111222", read.GetPhone());
		AppHost.serviceDown();
		// With the service down, saving the profile reports false instead of throwing.
		assertFalse(BGMapsApp.m_android_dataService.SetProfileBG(BGMapsApp.sInstance.m_LoggedUser));
	}

	@Test
	public void profileFormOfTheSavedAccountFetchesAndSavesTheProfile() throws Exception {
		AppHost.serviceUp();
		AppHost.startToMap();
		assertTrue(BGMapsApp.sInstance.LogInBG(newAccount("pass1"), "pass1"));
		BGMapsApp.sInstance.m_LoggedUser = new LoggedUser(true);	// the saved account, as a start reads it
		LoggedUser elsewhere = new LoggedUser(false);
		elsewhere.Type = "BGMAPS";
		elsewhere.SetFirstName("Мила");
		assertTrue(BGMapsApp.m_android_dataService.SetProfileBG(elsewhere));	// changed on another device
		ProfileForm form = AppHost.create(ProfileForm.class, null);
		EditText fname = form.findViewById(R.id.et_fname);
		// ProfileForm shows the name fetched from the service on create, not the one saved on the
		// device, and leaves the field editable.
		assertEquals("Мила", fname.getText().toString());
		assertTrue(fname.isEnabled());
		AppHost.type(form, R.id.et_fname, "Елена");
		AppHost.click(form, R.id.btn_save);
		// Reading the profile back through another object shows that Save wrote the typed name to
		// the service.
		assertTrue(BGMapsApp.m_android_dataService.GetProfileFromBGMAPS(elsewhere));
		assertEquals("Елена", elsewhere.GetFirstName());
	}

	@Test
	public void logOutStartsAnAnonymousSession() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		assertTrue(BGMapsApp.sInstance.LogInBG("test@example.com", "secret"));
		KPreferences prefs = SettingsTest.openSettings(main);
		SettingsTest.click(prefs, "pref_loginregister");
		ProfileScreen profile = AppHost.opened(prefs, ProfileScreen.class);
		SettingsTest.click(profile, "logout");
		// Logging out finishes the profile screen at once.
		assertTrue(profile.isFinishing());
		AppHost.returnTo(prefs, profile);
		// After the logout the preference offers login/register again.
		assertEquals(text(R.string.LoginRegister), prefs.findPreference("pref_loginregister").getTitle().toString());
		prefs.finish();
		AppHost.returnTo(main, prefs);
		// My places is disabled for the anonymous session that logging out starts.
		assertFalse(main.findViewById(R.id.m_main_my_places).isEnabled());
		// The last login type is saved as ANONYMOUS, so the next start does not log in with the
		// old account.
		assertEquals("ANONYMOUS", LoggedUser.LoadLastLoginType());
	}

	@Test
	public void newStartLogsInWithTheSavedAccount() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		LoginForm login = loginForm(SettingsTest.openSettings(main));
		assertTrue(logIn(login, "test@example.com", "secret"));
		main.finish();
		AppHost.settle();
		// Finishing the main screen and running the application's onCreate again stands for a
		// fresh start; the saved account must be read back with its login data filled in.
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(BGMapsApp.sInstance.m_LoggedUser.IsLoginDataFilled());
		main = AppHost.launch();
		// Once the data is loaded, the session has logged in as BGMAPS, and my places is enabled.
		assertTrue(AppHost.waitFor(() -> BGMapsApp.sInstance.m_Data.IsInited()));
		assertEquals("BGMAPS", BGMapsApp.sInstance.m_LoggedUser.Type);
		assertTrue(main.findViewById(R.id.m_main_my_places).isEnabled());
	}

	@Test
	public void passwordRulesCheckLengthThenMatchThenCharacters() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		// The rules are checked in order, and the first failure returns true and shows a toast.
		// "abc1" has 4 characters and fails on length before its mismatch with "abcd2" is looked
		// at. "abc12" passes length and fails on the match. "abc 12" matches but has a space,
		// which fails on characters.
		assertTrue(K3_Password_Rules.Invalid(c, "abc1", "abcd2"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.EnterPassAtLeast)));
		assertTrue(K3_Password_Rules.Invalid(c, "abc12", "abc13"));
		assertEquals(text(R.string.PasswordNotMatch), ShadowToast.getTextOfLatestToast());
		assertTrue(K3_Password_Rules.Invalid(c, "abc 12", "abc 12"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.AllowedCharsForPasswordAre)));
		// Five letters and digits pass all three rules.
		assertFalse(K3_Password_Rules.Invalid(c, "Abc12", "Abc12"));
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
		AppHost.serviceUp();
		LoginForm login = loginForm(SettingsTest.openSettings(AppHost.startToMap()));
		// An empty email is refused with the EnterEmail toast, and the form stays open.
		assertFalse(logIn(login, "", "secret"));
		assertEquals(text(R.string.EnterEmail), ShadowToast.getTextOfLatestToast());
		assertFalse(logIn(login, "test@example.com", ""));
		assertEquals(text(R.string.EnterPassword), ShadowToast.getTextOfLatestToast());
		AppHost.click(login, R.id.tv_register);
		RegisterForm reg = AppHost.opened(login, RegisterForm.class);
		int[] fields = {R.id.et_fname, R.id.et_lname, R.id.et_email};
		int[] says = {R.string.EnterName, R.string.EnterFamily, R.string.EnterEmail};
		for (int i = 0; i < fields.length; i++) {
			for (int j = 0; j < fields.length; j++) AppHost.type(reg, fields[j], j == i ? "" : "x@y.bg");
			AppHost.click(reg, R.id.custom_btn_send);
			assertEquals(text(says[i]), ShadowToast.getTextOfLatestToast());
		}
		// No alert has appeared, because the empty-field checks stopped every attempt before a
		// registration could complete.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.type(reg, R.id.et_email, "reg" + System.nanoTime() + "@example.com");
		AppHost.type(reg, R.id.et_pass, "abc12");
		AppHost.type(reg, R.id.et_pass2, "abc12");
		reg.findViewById(R.id.custom_btn_send).performClick();	// cancelled while it registers
		// Cancelling while the registration is still running means no confirmation alert appears,
		// even after settle lets the request finish.
		AppHost.click(reg, R.id.btn_cancel);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
