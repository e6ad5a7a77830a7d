/*
 * Exercises app flows that go over HTTP to a local Backend. Before each test the Backend's HTTP
 * server is started and its URL is written into the settings as backendUrl, with files served
 * under its files/ path. Tests then feed server messages and check downloads, zip unpacking,
 * stored app settings, role selection and profile data in files, the database, preferences and
 * broadcasts. Downloads run off the main thread, so tests use await, or a short sleep before a
 * negative check.
 */
package com.peldeto.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.peldeto.ngage.core.SettingsSync;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendTest extends AppTestBase {
    String files;

    @Before
    public void pointTheAppAtTheBackend() throws Exception {
        String url = backend().startHttp();
        files = url + "files/";
        // deviceId dev-1 is stored as well because the role request is recorded by the Backend
        // under that device id.
        app().settings.prefs().edit().putString("backendUrl", url).putString("deviceId", "dev-1").commit();
        app().settings.reloadSettings();
    }

    @Test
    public void aNewerAppVersionIsDownloadedAnOlderOneIsNot() throws Exception {
        backend.files.put("app.js", "var v = 2;".getBytes());
        feed("<lkkast><msgtype>JS_SCRIPT_UPDATE</msgtype><url>" + files + "app.js</url><version>1.10</version></lkkast>");
        // Done once one AppVersions row for 1.10 exists; the file is written under
        // update/<version>/ in the app's files dir.
        await(() -> count("SELECT status FROM AppVersions WHERE version = '1.10'") == 1);
        assertEquals("var v = 2;", new String(Files.readAllBytes(new File(app().getFilesDir(), "update/1.10/app.js").toPath())));
        // 1.9 counts as older than 1.10, so versions compare part by part (10 against 9), not as
        // text or as decimals. No folder and no row appear for it.
        feed("<lkkast><msgtype>JS_SCRIPT_UPDATE</msgtype><url>" + files + "app.js</url><version>1.9</version></lkkast>");
        // Gives any download that was started time to show up before the negative checks.
        Thread.sleep(300);
        assertFalse(new File(app().getFilesDir(), "update/1.9").exists());
        assertEquals(0, count("SELECT status FROM AppVersions WHERE version = '1.9'"));
    }

    @Test
    public void aRequestedZipIsUnpackedIntoItsChannel() throws Exception {
        // Builds in memory a zip with one entry, docs/a.txt containing alpha, and serves it as
        // c6.zip.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("docs/a.txt"));
        out.write("alpha".getBytes());
        out.close();
        backend.files.put("c6.zip", zip.toByteArray());
        // Channel 6 must exist first, because files unpack into LK/<local row id of the channel>/.
        feed("<lkkast><msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>6</channelid><cnm>Files</cnm></lkkast>");
        String sync = "<lkkast><msgtype>BULK_CABINET_DIR_SYNC</msgtype><channelid>6</channelid><requestid>9</requestid>"
                + "<zipurl>" + files + "c6.zip</zipurl></lkkast>";
        feed(sync);
        // Before any SYNC_AVAILABLE for request 9 the zip is not fetched, so after the sleep
        // nothing has been unpacked.
        Thread.sleep(300);
        File unpacked = new File(app().getFilesDir(), "LK/" + app().xmppHandler.database.getChannelRowId(6) + "/docs/a.txt");
        assertFalse(unpacked.exists());
        // Status 2 for channel 6, request 9 is stored first; the same sync message fed again then
        // downloads and unpacks, and the test waits for stored status 3 before reading the file.
        feed("<lkkast><msgtype>SYNC_AVAILABLE</msgtype><channelid>6</channelid><requestid>9</requestid><status>2</status></lkkast>");
        feed(sync);
        await(() -> app().xmppHandler.database.getZipDownloadStatus(6, 9) == 3);
        assertEquals("alpha", new String(Files.readAllBytes(unpacked.toPath())));
    }

    @Test
    public void appSettingsAreStoredAndApplied() {
        // One message: quietMode lands on settings, tracking is kept in
        // SettingsSync.trackingConfig, the raw JSON is saved in preferences under appSettings, and
        // a LKAPP.UI.CHANGE broadcast is sent, all before feed returns.
        feed("<lkkast><msgtype>APP_SETTINGS</msgtype><settings>{\"quietMode\":true,\"tracking\":{\"enabled\":true}}</settings></lkkast>");
        assertTrue(app().settings.quietMode);
        assertTrue(SettingsSync.trackingConfig.optBoolean("enabled"));
        assertTrue(app().settings.prefs().getString("appSettings", "").contains("quietMode"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("LKAPP.UI.CHANGE")));
    }

    @Test
    public void theOnlyRoleIsRequestedAndKept() throws Exception {
        // The Backend knows role 4. With a single role in the mapping, the app requests it on its
        // own: the Backend records 4 for dev-1, AppRoles marks it selected, selectedRoleId is
        // saved, and formid 9 from the mapping becomes the role form.
        backend.roles.add(4L);
        feed("<lkkast><msgtype>APP_ROLES</msgtype><approle_form_mapping>[{\"roleid\":4,\"formid\":9}]</approle_form_mapping></lkkast>");
        await(() -> app().settings.appRoleForm.selectedRoleId == 4);
        assertEquals(9, app().settings.appRoleForm.formId);
        assertTrue(app().settings.appRoleForm.hasForm);
        assertEquals(4L, (long) backend.deviceRoles.get("dev-1"));
        assertEquals(1, count("SELECT selected FROM AppRoles WHERE roleid = '4'"));
        assertEquals(4, app().settings.prefs().getLong("selectedRoleId", 0));
    }

    @Test
    public void aRefusedRoleShowsWhy() throws Exception {
        // Role 5 is unknown to the Backend; the toast shows the text the Backend returns and no
        // role is selected.
        feed("<lkkast><msgtype>APP_ROLES</msgtype><approle_form_mapping>[{\"roleid\":5,\"formid\":0}]</approle_form_mapping></lkkast>");
        await(() -> "No role 5".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, app().settings.appRoleForm.selectedRoleId);

        // Port 1 on localhost gives the role request nothing to connect to; the toast then shows
        // the error, whose text contains refused.
        app().settings.backendUrl = "http://localhost:1/";
        feed("<lkkast><msgtype>APP_ROLES</msgtype><approle_form_mapping>[{\"roleid\":5,\"formid\":0}]</approle_form_mapping></lkkast>");
        await(() -> ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void profileFormsFieldsAndThePrivacyPolicyAreKept() {
        // Form 9 is the current role form, so data for form 9 is kept. The xmldata arrives
        // entity-escaped and is stored unescaped as <d/>.
        app().settings.appRoleForm.formId = 9;
        feed("<lkkast><msgtype>ADMIN_PROFILE_DATA_UPDATE</msgtype><formid>9</formid><xmldata>&lt;d/&gt;</xmldata></lkkast>");
        assertEquals("<d/>", app().settings.prefs().getString("xmlData", ""));
        // The form update replaces the formid of role 4 in AppRoles with 11.
        feed("<lkkast><msgtype>APP_ROLE_FORM_UPDATE</msgtype><roleid>4</roleid><formid>11</formid></lkkast>");
        assertEquals(11, count("SELECT formid FROM AppRoles WHERE roleid = '4'"));
        // Each custom field is stored by its fieldid, with the field's JSON (here holding the
        // label Town) in the field column.
        feed("<lkkast><msgtype>DEVICE_PROFILE_CUSTOM_FIELD</msgtype><fields>[{\"fieldid\":\"f1\",\"label\":\"Town\"}]</fields></lkkast>");
        assertTrue(count("SELECT COUNT(*) FROM ProfileFields WHERE fieldid = 'f1' AND field LIKE '%Town%'") == 1);
        // The policy URL is kept both in the static SettingsSync.privacyPolicyUrl and in the
        // PrivacyPolicy table.
        feed("<lkkast><msgtype>PRIVACY_POLICY</msgtype><url>http://localhost/policy</url></lkkast>");
        assertEquals("http://localhost/policy", SettingsSync.privacyPolicyUrl);
        assertEquals(1, count("SELECT COUNT(*) FROM PrivacyPolicy WHERE url = 'http://localhost/policy'"));
    }
}
