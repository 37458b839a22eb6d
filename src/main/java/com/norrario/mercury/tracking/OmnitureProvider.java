/*
 * Reports app screens and user actions to a single AppMeasurement analytics object, with one
 * overridden TrackingProvider callback per event. Every callback writes to the shared
 * mMeasurement. Most of them start with clear() to null the per-hit variables, then set page name,
 * channel, hierarchy and eVars, and then send either a page view through track() or a custom link
 * hit through trackLink. Fields that clear() leaves alone, such as pageName, channel and the
 * props, persist from one call to the next. Callbacks that skip clear() send whatever earlier
 * calls left behind. The hashed username read in init() is copied into eVar75.
 */
package com.norrario.mercury.tracking;

import android.app.Application;
import android.os.Build;

import com.norrario.framework.MD5Helper;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.omniture.AppMeasurement;

/**
 * All state lives in the two fields below and is changed in place by every callback, so the order
 * in which callbacks run decides what each hit carries.
 */
public class OmnitureProvider extends TrackingProvider {
    /**
     * Created once in init() and reused for every hit; its variables act as state shared between
     * callbacks.
     */
    private AppMeasurement mMeasurement;
    /**
     * MD5 hash of the stored username, or null if reading or hashing threw in init(); it is
     * computed only once, so a later change of user does not reach the hits of this provider
     * instance.
     */
    private String mUserName;

    public OmnitureProvider(Application application) {
        super(application);
        // init() has to run before any callback, since every callback dereferences mMeasurement.
        init();
    }

    private void init() {
        try {
            // Any exception here is swallowed and mUserName stays null; eVar75 is then sent as
            // null by every callback that copies it.
            mUserName = MD5Helper.md5(UserInfoManager.retrieveUsernameFromPrefs(getApplication()));
        } catch (Exception e) {
            // Do nothing here...
        }

        // The assignments below set the report suite, tracking servers and offline behaviour;
        // trackOffline with offlineLimit 30 lets the library queue up to 30 hits while the device
        // has no connection.
        mMeasurement = new AppMeasurement(getApplication());
        mMeasurement.account = "YOUR_REPORT_SUITE_IDS";
        mMeasurement.trackingServer = "metrics.tracking.example";
        mMeasurement.trackingServerSecure = "smetrics.tracking.example";
        mMeasurement.visitorNamespace = "YOUR_VISITOR_NAMESPACE";
        mMeasurement.trackOffline = true;
        mMeasurement.offlineLimit = 30;
        // With ssl on, the library sends to trackingServerSecure rather than trackingServer.
        mMeasurement.ssl = true;
        // prop6 and prop7 are set here and again by track(), onAppLaunched and the import
        // callbacks; clear() never resets them.
        mMeasurement.prop6 = "app";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;
        mMeasurement.debugTracking = false;
    }

    /**
     * clearAll shared vars in mMeasurement
     */
    private void clear() {
        //evar
        mMeasurement.eVar1 = null;
        // Only the fields listed in this method are reset; pageName, channel and the prop fields
        // keep their last values, which onEnableLoudSpeaker relies on.
        mMeasurement.eVar2 = null;
        mMeasurement.eVar3 = null;
        mMeasurement.eVar4 = null;
        mMeasurement.eVar5 = null;
        mMeasurement.eVar6 = null;
        mMeasurement.eVar7 = null;
        mMeasurement.eVar8 = null;
        mMeasurement.eVar9 = null;
        mMeasurement.eVar10 = null;
        mMeasurement.eVar45 = null;
        mMeasurement.eVar47 = null;
        mMeasurement.eVar46 = null;
        mMeasurement.eVar75 = null;

        //event
        mMeasurement.events = null;
        mMeasurement.events2 = null;
        mMeasurement.hier1 = null;
        mMeasurement.hier2 = null;
        mMeasurement.hier3 = null;
        mMeasurement.hier4 = null;
        mMeasurement.hier5 = null;
        // Resetting the link lists keeps one link hit's variable list from applying to a later
        // trackLink call that sets none, as in onViewSettingsUnsubscribe.
        mMeasurement.linkTrackVars = null;
        mMeasurement.linkTrackEvents = null;
        mMeasurement.eVar1 = null;
        mMeasurement.eVar2 = null;
        mMeasurement.eVar75 = null;

        mMeasurement.events = null;
    }

    /**
     * Sends a page view after filling the fields every screen shares: the user hash, prop2, the
     * platform props and event1. eVar1, eVar2, eVar8 and eVar9 use the D= form, which the library
     * resolves to the pageName, channel, prop6 and prop7 of the same hit. Callers must call
     * clear() and then set pageName, channel, hier1 and eVar3 first, or values from the previous
     * hit are sent.
     */
    private void track() {
        mMeasurement.eVar75 = mUserName;
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.prop2 = "1.1";
        mMeasurement.prop6 = "app";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;
        mMeasurement.eVar9 = "D=prop7";
        mMeasurement.events = "event1";
        // Sends the hit at once, or queues it while offline according to the init() settings.
        mMeasurement.track();
    }

    ///------------------////
    // PAGE EVENTS
    ///------------------////
    @Override
    public void onViewVoicemailActivity(Object... args) {
        // Each screen callback follows the same order: clear(), then page name, hierarchy, channel
        // and eVar3, then track(). Calling track() before these assignments would send the
        // previous screen's pageName and channel, since clear() leaves those two untouched.
        clear();
        mMeasurement.pageName = "voicemails:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/voicemails";
        mMeasurement.channel = "voicemails";
        mMeasurement.eVar3 = "voicemails";

        track();
    }

    @Override
    public void onViewGreetings(Object... args) {
        clear();
        mMeasurement.pageName = "begroetingen:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/begroetingen";
        mMeasurement.channel = "begroetingen";
        mMeasurement.eVar3 = "begroetingen";

        track();
    }

    @Override
    public void onViewContacts(Object... args) {
        clear();
        mMeasurement.pageName = "vrienden:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/vrienden";
        mMeasurement.channel = "vrienden";
        mMeasurement.eVar3 = "vrienden";

        track();
    }

    @Override
    public void onViewLogin(Object... args) {
        clear();
        mMeasurement.pageName = "login:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/login";
        mMeasurement.channel = "login";
        mMeasurement.eVar3 = "login";

        track();
    }

    @Override
    public void onViewForgotPassword(Object... args) {
        clear();
        mMeasurement.pageName = "gegevenskwijt:login:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/login/gegevenskwijt";
        mMeasurement.channel = "login";
        mMeasurement.eVar3 = "login:gegevenskwijt";

        track();
    }
    @Override
    public void onViewRegister(Object... args) {
        clear();
        mMeasurement.pageName = "geenaccount:login:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/login/geenaccount";
        mMeasurement.channel = "login";
        mMeasurement.eVar3 = "login:geenaccount";

        track();
    }

    @Override
    public void onViewHelpOption(Object... args) {
        clear();
        mMeasurement.pageName = "moreinfo:login:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/login/moreinfo";
        mMeasurement.channel = "login";
        mMeasurement.eVar3 = "login:moreinfo";

        track();
    }

    @Override
    public void onViewErrorDialog(Object... args) {
        clear();
        mMeasurement.pageName = "errordialog-dl:login:hifonyouapp";
        mMeasurement.hier1 = "hifonyouapp/login/errordialog-dl";
        mMeasurement.channel = "login";
        mMeasurement.eVar3 = "login:errordialog-dl";
        // args[0] must be the error text as a String; an empty args array throws
        // ArrayIndexOutOfBoundsException and a non-String throws ClassCastException.
        mMeasurement.eVar10 = (String) args[0];

        track();
    }

    @Override
    public void onViewTerms(Object... args) {
        clear();
        // Here channel is assigned before hier1; the order among these assignments does not
        // matter, since nothing is sent until track().
        mMeasurement.pageName = "activatie:hifonyouapp";
        mMeasurement.channel = "activatie";
        mMeasurement.hier1 = "hifonyouapp/activatie";
        mMeasurement.eVar3 = "activatie";

        track();
    }

    @Override
    public void onViewNotActiveRequested(Object... args) {
        clear();

        mMeasurement.pageName = "requested-dl:activatie:hifonyouapp";
        mMeasurement.channel = "activatie";
        mMeasurement.hier1 = "hifonyouapp/activatie/requested-dl";
        mMeasurement.eVar3 = "activatie:requested-dl";

        track();
    }

    @Override
    public void onViewNotActive(Object... args) {
        clear();
        mMeasurement.pageName = "notrequested-dl:activatie:hifonyouapp";
        mMeasurement.channel = "activatie";
        mMeasurement.hier1 = "hifonyouapp/activatie/notrequested-dl";
        mMeasurement.eVar3 = "activatie:notrequested-dl";

        track();
    }

    @Override
    public void onViewNotActiveWaiting(Object... args) {
        clear();
        mMeasurement.pageName = "waitinglist-dl:activatie:hifonyouapp";
        mMeasurement.channel = "activatie";
        mMeasurement.hier1 = "hifonyouapp/activatie/waitinglist-dl";
        mMeasurement.eVar3 = "activatie:waitinglist-dl";

        track();
    }

    @Override
    public void onViewAccounts(Object... args) {
        clear();
        mMeasurement.pageName = "telefoonboek:startup:hifonyouapp";
        mMeasurement.channel = "startup";
        mMeasurement.hier1 = "hifonyouapp/startup/telefoonboek";
        mMeasurement.eVar3 = "startup:telefoonboek";

        track();
    }

    @Override
    public void onViewSyncComplete(Object... args) {
        clear();
        mMeasurement.pageName = "synchroniseren:startup:hifonyouapp";
        mMeasurement.channel = "startup";
        mMeasurement.hier1 = "hifonyouapp/startup/synchroniseren";
        mMeasurement.eVar3 = "startup:synchroniseren";

        track();
    }

    @Override
    public void onViewVoicemailsHelp(Object... args) {
        clear();
        mMeasurement.pageName = "help:voicemails:hifonyouapp";
        mMeasurement.channel = "voicemails";
        mMeasurement.hier1 = "hifonyouapp/voicemails/help";
        mMeasurement.eVar3 = "voicemails:help";

        track();
    }

    @Override
    public void onViewDeleteAllVoicemailsDlg(Object... args) {
        clear();
        mMeasurement.pageName = "verwijder-dl:voicemails:hifonyouapp";
        mMeasurement.channel = "voicemails";
        mMeasurement.hier1 = "hifonyouapp/voicemails/verwijder-dl";
        mMeasurement.eVar3 = "voicemails:verwijder-dl";

        track();
    }

    @Override
    public void onViewLongPressVoicemail(Object... args) {
        clear();
        mMeasurement.pageName = "options-dl:voicemails:hifonyouapp";
        mMeasurement.channel = "voicemails";
        mMeasurement.hier1 = "hifonyouapp/voicemails/options-dl";
        mMeasurement.eVar3 = "voicemails:options-dl";

        track();
    }

    @Override
    public void onViewContactsHelp(Object... args) {
        clear();
        mMeasurement.pageName = "help:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/help";
        mMeasurement.eVar3 = "vrienden:help";

        track();
    }

    @Override
    public void onViewAddContact(Object... args) {
        clear();
        mMeasurement.pageName = "nieuwecontact:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/nieuwecontact";
        mMeasurement.eVar3 = "vrienden:nieuwecontact";

        track();
    }

    @Override
    public void onViewContactDetail(Object... args) {
        clear();
        mMeasurement.pageName = "detail:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/detail";
        mMeasurement.eVar3 = "vrienden:detail";

        track();
    }

    @Override
    public void onViewContactPhonesDlg(Object... args) {
        clear();
        mMeasurement.pageName = "kiesnummer-dl:detail:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/detail/kiesnummer-dl";
        // eVar3 stays at the parent detail level here and in the next four dialog callbacks, while
        // pageName and hier1 name the dialog itself.
        mMeasurement.eVar3 = "vrienden:detail";

        track();
    }

    @Override
    public void onViewContactHi(Object... args) {
        clear();
        mMeasurement.pageName = "hivriend-dl:detail:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/detail/hivriend-dl";
        mMeasurement.eVar3 = "vrienden:detail";

        track();
    }

    @Override
    public void onViewContactMTV(Object... args) {
        clear();
        mMeasurement.pageName = "mtvvriend-dl:detail:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/detail/mtvvriend-dl";
        mMeasurement.eVar3 = "vrienden:detail";

        track();
    }

    @Override
    public void onViewContactGreeting(Object... args) {
        clear();
        mMeasurement.pageName = "groet:detail:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/detail/groet";
        mMeasurement.eVar3 = "vrienden:detail";

        track();
    }

    @Override
    public void onViewContactGreetingLongPress(Object... args) {
        clear();
        mMeasurement.pageName = "options-dl:groet:detail:vrienden:hifonyouapp";
        mMeasurement.channel = "vrienden";
        mMeasurement.hier1 = "hifonyouapp/vrienden/detail/groet/options-dl";
        mMeasurement.eVar3 = "vrienden:detail";

        track();
    }

    @Override
    public void onViewGreetingHelp(Object... args) {
        clear();
        mMeasurement.pageName = "help:begroetingen:hifonyouapp";
        mMeasurement.channel = "begroetingen";
        mMeasurement.hier1 = "hifonyouapp/begroetingen/help";
        mMeasurement.eVar3 = "begroetingen:help";

        track();
    }

    @Override
    public void onViewNewGreeting(Object... args) {
        clear();
        mMeasurement.pageName = "nieuwegroet:begroetingen:hifonyouapp";
        mMeasurement.channel = "begroetingen";
        mMeasurement.hier1 = "hifonyouapp/begroetingen/nieuwegroet";
        mMeasurement.eVar3 = "begroetingen:nieuwegroet";

        track();
    }

    @Override
    public void onViewGreetingLongPress(Object... args) {
        clear();
        mMeasurement.pageName = "options-dl:begroetingen:hifonyouapp";
        mMeasurement.channel = "begroetingen";
        mMeasurement.hier1 = "hifonyouapp/begroetingen/options-dl";
        mMeasurement.eVar3 = "begroetingen:options-dl";

        track();
    }

    @Override
    public void onViewSettings(Object... args) {
        clear();
        mMeasurement.pageName = "instellingen:hifonyouapp";
        mMeasurement.channel = "instellingen";
        mMeasurement.hier1 = "hifonyouapp/instellingen";
        mMeasurement.eVar3 = "instellingen";

        track();
    }

    @Override
    public void onViewSettingsHelp(Object... args) {
        clear();
        mMeasurement.pageName = "help:instellingen:hifonyouapp";
        mMeasurement.channel = "instellingen";
        mMeasurement.hier1 = "hifonyouapp/instellingen/help";
        mMeasurement.eVar3 = "instellingen:help";

        track();
    }

    @Override
    public void onViewAdvanceSettings(Object... args) {
        clear();
        mMeasurement.pageName = "geavanceerde:instellingen:hifonyouapp";
        mMeasurement.channel = "instellingen";
        mMeasurement.hier1 = "hifonyouapp/instellingen/geavanceerde";
        mMeasurement.eVar3 = "instellingen:geavanceerde";

        track();
    }

    @Override
    public void onViewSettingsUnsubscribe(Object... args) {
        clear();
        mMeasurement.pageName = "afmelden-dl:geavanceerde:instellingen:hifonyouapp";
        mMeasurement.channel = "instellingen";
        mMeasurement.hier1 = "hifonyouapp/instellingen/geavanceerde/afmelden-dl";
        // Unlike the other screen callbacks, this one sends a custom link hit ("o" is the
        // library's custom link type) with event72 instead of a page view; after clear(),
        // linkTrackVars and linkTrackEvents are null at this point.
        mMeasurement.eVar3 = "instellingen:geavanceerde";
        mMeasurement.events = "event72";
        mMeasurement.trackLink(null, "o", "service de-activated");
    }

    @Override
    public void onViewSettingsApplyAll(Object... args) {
        clear();
        mMeasurement.pageName = "overschrijven-dl:instellingen:hifonyouapp";
        mMeasurement.channel = "instellingen";
        mMeasurement.hier1 = "hifonyouapp/instellingen/overschrijven-dl";
        mMeasurement.eVar3 = "instellingen:overschrijven-dl";

        track();
    }

    ///------------------////
    // LINK TRACKING
    ///------------------////
    @Override
    public void onPlayVoicemail(Object... args) {
        // A link hit sends only the variables named in linkTrackVars and only the events in
        // linkTrackEvents, so eVar75 and events must appear in the list for the user hash and
        // event72 to be reported. pageName gets the voicemail page while channel and hier1 get the
        // login values.
        clear();
        mMeasurement.pageName = "voicemails:hifonyouapp";
        mMeasurement.channel = "login";
        mMeasurement.hier1 = "hifonyouapp/login";
        mMeasurement.eVar1 = "voicemails:hifonyouapp";
        mMeasurement.eVar2 = "voicemails";
        mMeasurement.eVar3 = "voicemails";
        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
        mMeasurement.linkTrackEvents = "event72";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event72";
        mMeasurement.trackLink(null, "o", "voicemail played");
    }

    @Override
    public void onHandlerError(Object... args) {
        clear();
        // Keeps the pageName and channel left by the previous callback, so the error hit is
        // attributed to the last tracked screen. Unlike track(), this does not fill eVar75, which
        // stays null from clear().
        mMeasurement.eVar10 = (String) args[0];

        mMeasurement.events = "event1,event32";
        mMeasurement.track();
    }

    @Override
    public void onAppLaunched(Object... args) {
        clear();
        // Repeats the fields of track() inline but leaves out eVar75, which therefore goes out as
        // null after clear().
        mMeasurement.prop2 = "1.1";
        mMeasurement.prop6 = "app";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;
        mMeasurement.pageName = "login:hifonyouapp";
        mMeasurement.channel = "login";
        mMeasurement.hier1 = "hifonyouapp/login";
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.eVar3 = "login";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.eVar9 = "D=prop7";

        // args[0] must be a non-null Boolean, because unboxing null throws NullPointerException.
        // True sends event1,event66,event67 and false sends event1,event66.
        if ((Boolean) args[0]) {
            mMeasurement.events = "event1,event66,event67";
        } else {
            mMeasurement.events = "event1,event66";
        }

        mMeasurement.track();

    }

    @Override
    public void onLogin(Object... args) {
        clear();
        // Only pageName and events are set; channel keeps whatever the previous callback left, and
        // hier1 and the eVars are null from clear(). A true args[0] adds event68.
        mMeasurement.pageName = "login:hifonyouapp";

        if ((Boolean) args[0]) {
            mMeasurement.events = "event1,event24,event68";
        } else {
            mMeasurement.events = "event1,event24";
        }
        mMeasurement.track();
    }

    @Override
    public void onLaunchSync(Object... args) {
        clear();
        mMeasurement.pageName = "synchroniseren:startup:hifonyouapp";
        mMeasurement.channel = "startup";
        mMeasurement.hier1 = "hifonyouapp/startup/synchroniseren";
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.eVar3 = "startup:synchroniseren";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.eVar9 = "D=prop7";
        mMeasurement.eVar75 = mUserName;

        // True sends a page view with event1,event77. False sends a link hit named synchronise
        // that carries only eVar1 to eVar3, eVar75 and event77, so the eVar8 and eVar9 set above
        // are not part of it.
        if ((Boolean) args[0]) {
            mMeasurement.events = "event1,event77";
            mMeasurement.track();
        } else {
            mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
            mMeasurement.linkTrackEvents = "event77";
            mMeasurement.events = "event77";
            mMeasurement.trackLink(null, "o", "synchronise");
        }
    }

    @Override
    public void onChangeDefaultGreeting(Object... args) {
        clear();

        mMeasurement.pageName = "options-dl:begroetingen:hifonyouapp";
        mMeasurement.eVar1 = "options-dl:begroetingen:hifonyouapp";
        mMeasurement.eVar2 = "begroetingen";
        mMeasurement.eVar3 = "begroetingen:options-dl";
        // linkTrackVars lists only eVar75 and eVar45, so the eVar1 to eVar3 values set above are
        // not part of the link hit, and linkTrackEvents stays null from clear().
        mMeasurement.linkTrackVars = "eVar75,eVar45";
        mMeasurement.eVar75 = mUserName;

        // True records the greeting type in eVar45 as hi, false as personal; args[0] must be a
        // non-null Boolean.
        if ((Boolean) args[0]) {
            mMeasurement.eVar45 = "hi";
        } else {
            mMeasurement.eVar45 = "personal";
        }

        mMeasurement.trackLink(null, "o", "change greeting");
    }

    @Override
    public void onEnableEmailVoicemail(Object... args) {
        clear();

        mMeasurement.pageName = "instellingen:hifonyouapp";
        // pageName is set but channel is left from the previous call; args[0] true sends eVar46 as
        // enabled, false as disabled.
        mMeasurement.linkTrackVars = "eVar75,eVar46";
        mMeasurement.eVar75 = mUserName;

        if ((Boolean) args[0]) {
            mMeasurement.eVar46 = "enabled";
        } else {
            mMeasurement.eVar46 = "disabled";
        }

        mMeasurement.trackLink(null, "o", "change email transfer");
    }

    @Override
    public void onEnableLoudSpeaker(Object... args) {
        // eVar3 is read before clear() because clear() nulls it, while pageName and channel
        // survive clear() and can be read after it. Example: right after onViewSettings, eVar1,
        // eVar2 and eVar3 equal the pageName, channel and eVar3 that onViewSettings set.
        String page = mMeasurement.eVar3;
        clear();

        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
        mMeasurement.linkTrackEvents = "event69";

        mMeasurement.eVar1 = mMeasurement.pageName;
        mMeasurement.eVar2 = mMeasurement.channel;
        mMeasurement.eVar3 = page;
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event69";

        // Both branches send event69; only the link name tells enabled from disabled.
        if ((Boolean) args[0]) {
            mMeasurement.trackLink(null, "o", "loudspeaker enabled");
        } else {
            mMeasurement.trackLink(null, "o", "loudspeaker disabled");
        }
    }

    @Override
    public void onDeactiveService(Object... args) {
        clear();
        // Sends event70 under the same link name that onViewSettingsUnsubscribe uses with event72;
        // only eVar75 and events are listed for sending.
        mMeasurement.pageName = "afmelden-dl:geavanceerde:instellingen:hifonyouapp";
        mMeasurement.linkTrackVars = "eVar75,events";
        mMeasurement.linkTrackEvents = "event70";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event70";
        mMeasurement.trackLink(null, "o", "service de-activated");
    }

    @Override
    public void onDeactiveVoicemail(Object... args) {
        clear();
        // Same shape as onDeactiveService, with event71 and its own link name.
        mMeasurement.pageName = "geavanceerde:instellingen:hifonyouapp";
        mMeasurement.linkTrackVars = "eVar75,events";
        mMeasurement.linkTrackEvents = "event71";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event71";
        mMeasurement.trackLink(null, "o", "voicemail de-activated");
    }

    @Override
    public void onCreateGreeting(Object... args) {
        //There's no clear for the first event
        mMeasurement.pageName = "nieuwegroet:begroetingen:hifonyouapp";
        // Without clear(), fields from earlier hits stay set; linkTrackEvents and events keep
        // their previous values, and only the variables named here are sent with the link. eVar47
        // carries the literal +1.
        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,eVar47";
        mMeasurement.eVar1 = "begroetingen:nieuwegroet";
        mMeasurement.eVar2 = "begroetingen";
        mMeasurement.eVar3 = "begroetingen:nieuwegroet";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.eVar47 = "+1";
        mMeasurement.trackLink(null, "o", "new greeting");
    }

    @Override
    public void onDeleteVoicemail(Object... args) {
        //There's no clear for the first event
        mMeasurement.pageName = "options-dl:voicemails:hifonyouapp";
        // eVar1 is written again below with the same pageName value. eVar2 is then replaced by
        // channel, which this method never sets, so it ends up as the previous callback's channel;
        // after onViewLongPressVoicemail that is voicemails.
        mMeasurement.eVar1 = "options-dl:voicemails:hifonyouapp";
        mMeasurement.eVar2 = "voicemails";
        mMeasurement.eVar3 = "voicemails:options-dl";

        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
        mMeasurement.linkTrackEvents = "event73";
        mMeasurement.eVar1 = mMeasurement.pageName;
        mMeasurement.eVar2 = mMeasurement.channel;
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event73";

        mMeasurement.trackLink(null, "o", "voicemail deleted");
    }

    @Override
    public void onMakeCall(Object... args) {
        // A missing, empty or false args[0] fills the page variables for the voicemail options
        // dialog; true keeps pageName and eVar1 to eVar3 from the previous callback. No clear()
        // runs, so other fields carry over either way, and a null first element throws on
        // unboxing.
        if (null != args && args.length > 0 && (Boolean) args[0]) {
            //The event before is already tracked
        } else {
            mMeasurement.pageName = "options-dl:voicemails:hifonyouapp";
            mMeasurement.eVar1 = mMeasurement.pageName;
            mMeasurement.eVar2 = "voicemails";
            mMeasurement.eVar3 = "voicemails";
        }

        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
        mMeasurement.linkTrackEvents = "event74";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event74";

        mMeasurement.trackLink(null, "o", "callback");
    }

    @Override
    public void onSendSms(Object... args) {
        // Same branching as onMakeCall, except that the false branch sets eVar3 to the options
        // dialog level rather than to voicemails.
        if (null != args && args.length > 0 && (Boolean) args[0]) {
            //The event before is already tracked
        } else {
            mMeasurement.pageName = "options-dl:voicemails:hifonyouapp";
            mMeasurement.eVar1 = mMeasurement.pageName;
            mMeasurement.eVar2 = "voicemails";
            mMeasurement.eVar3 = "voicemails:options-dl";
        }

        //There's no clear for the first event
        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
        mMeasurement.linkTrackEvents = "event75";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event75";
        mMeasurement.trackLink(null, "o", "sms");
    }

    @Override
    public void onAddContactFromVoicemail(Object... args) {
        //There's no clear for the first event
        mMeasurement.pageName = "detail:vrienden:hifonyouapp";
        // As in onDeleteVoicemail, eVar1 is rewritten with the same pageName and eVar2 takes the
        // channel left by the previous callback.
        mMeasurement.eVar1 = "detail:vrienden:hifonyouapp";
        mMeasurement.eVar2 = "vrienden";
        mMeasurement.eVar3 = "vrienden:detail";

        mMeasurement.linkTrackVars = "eVar1,eVar2,eVar3,eVar75,events";
        mMeasurement.linkTrackEvents = "event76";
        mMeasurement.eVar1 = mMeasurement.pageName;
        mMeasurement.eVar2 = mMeasurement.channel;
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event76";

        mMeasurement.trackLink(null, "o", "new contact");
    }

    @Override
    public void onNeedImport(Object... args) {
        // Skips clear(), so values such as eVar10 or eVar45 from an earlier callback stay on this
        // page view. The repeated assignments below leave eVar75 as the user hash and events as
        // event1,event77.
        mMeasurement.pageName = "telefoonboeksync:activatie:hifonyouapp";
        mMeasurement.channel = "startup";
        mMeasurement.hier1 = "hifonyouapp/activatie/telefoonboeksync";
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.eVar3 = "activatie:telefoonboeksync";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.eVar9 = "D=prop7";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1,event77";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.prop2 = "1.1";
        mMeasurement.prop6 = "app";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;

        mMeasurement.track();
    }

    @Override
    public void onImport(Object... args) {
        // Same pattern as onNeedImport: channel is startup while pageName and hier1 sit under the
        // activation path, and events ends as event1,event77.
        mMeasurement.pageName = "synchroniseren:activatie:hifonyouapp";
        mMeasurement.channel = "startup";
        mMeasurement.hier1 = "hifonyouapp/activatie/synchroniseren";
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.eVar3 = "activatie:synchroniseren";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.eVar9 = "D=prop7";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1,event77";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1,event77";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.prop2 = "1.1";
        mMeasurement.prop6 = "app";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;

        mMeasurement.track();
    }

    @Override
    public void onImportComplete(Object... args) {
        // Same pattern again for the completed import page; the second events assignment wins, so
        // event1,event77 is sent.
        mMeasurement.pageName = "telefoonboeksynccompleet:activatie:hifonyouapp";
        mMeasurement.channel = "startup";
        mMeasurement.hier1 = "hifonyouapp/activatie/telefoonboeksynccompleet";
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.eVar3 = "activatie:telefoonboeksynccompleet";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.eVar9 = "D=prop7";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1,event77";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.prop2 = "1.1";
        mMeasurement.prop6 = "app";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;

        mMeasurement.track();
    }

    @Override
    public void onActivated(Object... args) {
        // No clear() runs, so earlier eVars and hier values not written here stay on this page
        // view; events is event1,event77 and channel is the activation channel rather than
        // startup.
        mMeasurement.pageName = "compleet:activatie:hifonyouapp";
        mMeasurement.channel = "activatie";
        mMeasurement.hier1 = "hifonyouapp/activatie/compleet";
        mMeasurement.eVar1 = "D=pageName";
        mMeasurement.eVar2 = "D=channel";
        mMeasurement.eVar3 = "activatie";
        mMeasurement.eVar8 = "D=prop6";
        mMeasurement.eVar9 = "D=prop7";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.events = "event1,event77";
        mMeasurement.eVar75 = mUserName;
        mMeasurement.prop2 = "1.1";
        mMeasurement.prop6 = "app";
        mMeasurement.prop7 = "android " + Build.VERSION.RELEASE;

        mMeasurement.track();
    }
}
