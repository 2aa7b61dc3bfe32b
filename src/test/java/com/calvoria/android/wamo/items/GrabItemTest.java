/*
 * Drives each way of grabbing an item image under Robolectric, from the menu screen to the intent
 * that starts NewItemActivity. Grabbers never return on their own here: each test takes the
 * grabber's result code and intent and hands them to the asking screen's receiveResult. The
 * NewItemActivity intent carries the image bytes under "cropped_image", which are decoded to check
 * the size. Web tests serve a page from a local JDK HttpServer kept in a field and stopped after
 * each test. They play the WebView's part by fetching that HTML themselves and passing it to the
 * app's HtmlViewer interface. Other tests cover camera preview orientation and restart, permission
 * denial, unreadable gallery images, relative image sources and address-bar input.
 */
package com.calvoria.android.wamo.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.*;
import com.calvoria.android.wamo.activities.adapters.GrabImageAdapter;
import com.calvoria.android.wamo.activities.helpers.HtmlGetter;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** I1 camera, I2 gallery, I3 web image, I4 web screenshot: each ends in NewItemActivity with the image. */
public class GrabItemTest extends ItemsTestBase {

    /**
     * Decodes the image bytes that a NewItemActivity intent carries, so tests can compare the
     * bitmap's width and height with the expected scaling. An absent extra makes the decode throw,
     * which fails the test.
     */
    private static Bitmap image(Intent intent) {
        byte[] image = intent.getByteArrayExtra("cropped_image");
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Side length in pixels that camera and gallery images end up at. It is read from the app's
     * resources, so the tests follow the configured value rather than a fixed number.
     */
    private int square() {
        return app().getResources().getInteger(R.integer.itemSquareImageSize);
    }

    /** The grab's result, handed to the screen that asked for it (206), starts NewItemActivity. */
    private Intent newItemFrom(Activity screen, Intent request, Intent result) {
        // Delivers RESULT_OK for the request the screen started. The screen is expected to react
        // by starting NewItemActivity, which is then taken from the started queue and checked.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        Intent next = nextStarted(screen);
        assertStarted(NewItemActivity.class, next);
        return next;
    }

    @Test
    public void cameraPictureIsCroppedSquareAndGoesOnToNewItem() throws Exception {
        signedInUser("anna");
        MyListsActivity screen = menuScreen();
        Intent camera = grab(screen, R.id.submenu_grab_from_camera);
        assertStarted(GrabFromCameraActivity.class, camera);

        // Granted before the grabber starts, so it opens the camera instead of asking for the
        // permission; the denial test covers the asking path.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        GrabFromCameraActivity grabber = start(GrabFromCameraActivity.class, camera);
        click(grabber, R.id.cameraButton);
        // The device finishes focusing; the shadow camera then hands over its picture.
        Camera device = ReflectionHelpers.getField(grabber, "camera");
        shadowOf(device).invokeAutoFocusCallback(true, device);
        waitFor("the picture", grabber::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(grabber).getResultCode());
        Bitmap picture = image(newItemFrom(screen, camera, shadowOf(grabber).getResultIntent()));
        // Width and height both match the configured side, so the camera picture was cropped
        // square.
        assertEquals(square(), picture.getWidth());
        assertEquals(square(), picture.getHeight());
    }

    @Test
    public void cameraPreviewStartsAgainWhenTheScreenResumesWithItsSurfaceKept() throws Exception {
        signedInUser("anna");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // setup() creates, starts and resumes the grabber. Pausing and then resuming checks that
        // the preview comes back on the surface kept from the first run.
        ActivityController<GrabFromCameraActivity> grabber = Robolectric.buildActivity(GrabFromCameraActivity.class).setup();
        grabber.pause().resume();
        Camera device = ReflectionHelpers.getField(grabber.get(), "camera");
        assertNotNull(shadowOf(device).getPreviewDisplay());
        assertTrue(shadowOf(device).isPreviewing());
    }

    @Test
    public void cameraPreviewInReverseLandscapeIsTurnedHalfWayAndLaidOutLandscape() throws Exception {
        signedInUser("anna");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // ROTATION_270 is reverse landscape. It is set before the grabber starts so that the
        // preview setup sees it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        GrabFromCameraActivity grabber = start(GrabFromCameraActivity.class);
        SurfaceView preview = (SurfaceView) grabber.findViewById(R.id.cameraSurface);
        // Calls every registered surface callback with a 1920 by 1080 surface, as the system would
        // after the surface changes. This is what makes the grabber set the orientation and
        // layout.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(preview.getHolder(), 0, 1920, 1080);
        }
        Camera device = ReflectionHelpers.getField(grabber, "camera");
        // With the display at 270 degrees, the camera display orientation must be 180, half a
        // turn. The preview must also be laid out wider than it is tall.
        assertEquals(180, shadowOf(device).getDisplayOrientation());
        assertTrue(preview.getLayoutParams().width > preview.getLayoutParams().height);
    }

    @Test
    public void deniedCameraPermissionClosesTheCameraWithTheSettingsHint() throws Exception {
        signedInUser("anna");
        // No permission is granted here, so starting the grabber makes it request CAMERA.
        GrabFromCameraActivity grabber = start(GrabFromCameraActivity.class);
        assertEquals(Manifest.permission.CAMERA, shadowOf(grabber).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the callback directly, with request code 123 and a
        // single denied result.
        grabber.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(grabber.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To enable Wamo to use your camera"));
    }

    @Test
    public void galleryImageIsScaledAndGoesOnToNewItem() throws Exception {
        signedInUser("anna");
        MyListsActivity screen = menuScreen();
        Intent gallery = grab(screen, R.id.submenu_grab_from_roll);
        // As soon as it starts, the cropper opens a chooser for request 201.
        GalleryCroppingActivity cropper = start(GalleryCroppingActivity.class, gallery);
        ShadowActivity.IntentForResult chooser = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(201, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves a 1600 by 1200 JPEG for the picked content URI, so
        // the cropper reads real image bytes.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(1600, 1200)));
        // Snapshot of the temporary image files before the pick. Finding the same set afterwards
        // shows that the cropper left no new tempWAMOImage file behind.
        Set<String> temp = tempImages();
        shadowOf(cropper).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(temp, tempImages());

        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap scaled = image(newItemFrom(screen, gallery, shadowOf(cropper).getResultIntent()));
        assertEquals(square(), scaled.getWidth());
        // The image is scaled to the square width while keeping its 4:3 shape. For example, a side
        // of 600 gives a height of 600 * 1200 / 1600 = 450.
        assertEquals(square() * 1200 / 1600, scaled.getHeight());
    }

    private static Set<String> tempImages() {
        // Names in the JVM temporary directory that start with tempWAMOImage, the files the
        // gallery test compares before and after the pick.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("tempWAMOImage"));
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void galleryScreenRecreatedWhileThePickerIsOpenOpensNoSecondPicker() throws Exception {
        signedInUser("anna");
        ActivityController<GalleryCroppingActivity> cropper = Robolectric.buildActivity(GalleryCroppingActivity.class).setup();
        assertEquals(201, shadowOf(cropper.get()).getNextStartedActivityForResult().requestCode);
        // The first chooser was already consumed by the assertion above, so a null after
        // recreating means the new instance started no second picker.
        cropper.recreate();
        assertNull(shadowOf(cropper.get()).getNextStartedActivityForResult());
    }

    @Test
    public void galleryImageThatCannotBeReadShowsTheMessageAndOpensThePickerAgain() throws Exception {
        signedInUser("anna");
        GalleryCroppingActivity cropper = start(GalleryCroppingActivity.class);
        ShadowActivity.IntentForResult chooser = shadowOf(cropper).getNextStartedActivityForResult();
        // A file URI that does not exist cannot be opened. The cropper must show the load error
        // and start the chooser again instead of finishing.
        shadowOf(cropper).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///nowhere/gone.jpg")));
        waitForToast(app().getString(R.string.image_could_not_be_loaded));
        assertEquals(201, shadowOf(cropper).getNextStartedActivityForResult().requestCode);
        assertTrue(!cropper.isFinishing());
    }

    /**
     * Local server for the web tests, created by servePage. It stays null in tests that serve no
     * page, which is why the teardown checks it.
     */
    private HttpServer web;

    @After
    public void stopWeb() {
        // stop(0) stops the server at once, without waiting for open exchanges.
        if (web != null) web.stop(0);
    }

    /** A shop page served on this machine: an inline JPEG and an image by address. */
    private String servePage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the base address.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // The first image is embedded as a 400 by 300 JPEG data URI, so it can be decoded without
        // any network. The second image points back at this server.
        String inline = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg(400, 300));
        byte[] page = ("<html><head><title>Garden bench</title></head><body><img src=\"" + inline
                + "\"><img src=\"" + base + "/img/bench.jpg\"></body></html>").getBytes(StandardCharsets.UTF_8);
        // A single context at the root answers every path with the same page and status 200. This
        // covers both the long shop address returned below and the image address.
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        return base + "/shop/garden/benches/solid-oak-three-seater-garden-bench.html";
    }

    /** Browses to the page, taps the grab icon and plays the WebView's part; returns the grid screen. */
    private GrabFromWebImageActivity grabImagesOf(GrabFromWebActivity browser, String page) throws Exception {
        type(browser, R.id.webAddress, page);
        click(browser, R.id.goButton);
        ShadowWebView shadowWebView = shadowOf((WebView) browser.findViewById(R.id.browserView));
        assertEquals(page, shadowWebView.getLastLoadedUrl());

        // Tapping the grab icon must load a javascript: URL that calls extractImgTags on the
        // HtmlViewer interface, which is how the page's HTML gets to the app.
        click(browser, R.id.camera);
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.extractImgTags("));
        // The WebView stand-in: a javascript: URL runs in the page and leaves its address as it
        // was; the script hands the page's HTML (fetched from this machine) to the app's interface.
        ReflectionHelpers.setField(shadowWebView, "originalUrl", page);
        String html;
        // The page is fetched from the local server, as the script would read it inside the
        // browser.
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ((HtmlGetter) shadowWebView.getJavascriptInterface("HtmlViewer")).extractImgTags(html);

        // Once it has the HTML, the browser starts the image grid for request 200 with the page
        // address. Its plain-start record is then drained as well.
        ShadowActivity.IntentForResult images = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(200, images.requestCode);
        nextStarted(browser);
        assertEquals(page, images.intent.getStringExtra("web_address"));
        GrabFromWebImageActivity grid = start(GrabFromWebImageActivity.class, images.intent);
        GridView gridView = (GridView) grid.findViewById(R.id.gridview);
        // Both img tags become grid cells. The test waits until the adapter exists and reports two
        // before returning the grid.
        waitFor("the images", () -> gridView.getAdapter() != null && gridView.getAdapter().getCount() == 2);
        return grid;
    }

    @Test
    public void relativeImageSourcesResolveAgainstThePageAddress() throws Exception {
        signedInUser("anna");
        // The grid screen takes its HTML from this static field; only the page address goes in the
        // intent.
        WamoApplication.html = "<img src=\"bench.jpg\"><img src=\"/img/oak.jpg\">";
        // A host that never answers, so no failed image load takes an image off the grid.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A relative source resolves against the page's directory, and a rooted one against
            // the host. From host/shop/garden/benches.html, bench.jpg becomes
            // host/shop/garden/bench.jpg and /img/oak.jpg becomes host/img/oak.jpg.
            String host = "http://127.0.0.1:" + silent.getLocalPort();
            GrabFromWebImageActivity grid = start(GrabFromWebImageActivity.class, new Intent(app(), GrabFromWebImageActivity.class)
                    .putExtra("web_address", host + "/shop/garden/benches.html"));
            GridView gridView = (GridView) grid.findViewById(R.id.gridview);
            waitFor("the images", () -> gridView.getAdapter() != null && gridView.getAdapter().getCount() == 2);
            GrabImageAdapter images = (GrabImageAdapter) gridView.getAdapter();
            // imageWithUri gives the grid position of the image with that address, so the
            // positions follow the order of the tags.
            assertEquals(0, images.imageWithUri(host + "/shop/garden/bench.jpg"));
            assertEquals(1, images.imageWithUri(host + "/img/oak.jpg"));
        }
    }

    @Test
    public void addressBarWordsAreSentToTheSearchEncoded() throws Exception {
        signedInUser("anna");
        GrabFromWebActivity browser = start(GrabFromWebActivity.class);
        type(browser, R.id.webAddress, "bench & table #2");
        click(browser, R.id.goButton);
        // Words that are not an address are appended to the search query, percent-encoded. A space
        // becomes %20, & becomes %26 and # becomes %23, so "bench & table #2" turns into
        // bench%20%26%20table%20%232.
        assertEquals(app().getString(R.string.google_query) + "bench%20%26%20table%20%232",
                shadowOf((WebView) browser.findViewById(R.id.browserView)).getLastLoadedUrl());
    }

    @Test
    public void addressBarDomainStartingWithHttpGetsTheScheme() throws Exception {
        signedInUser("anna");
        GrabFromWebActivity browser = start(GrabFromWebActivity.class);
        type(browser, R.id.webAddress, "httpbin.org");
        click(browser, R.id.goButton);
        assertEquals("http://httpbin.org", shadowOf((WebView) browser.findViewById(R.id.browserView)).getLastLoadedUrl());
    }

    private void tap(GridView gridView, int position) {
        // Builds the cell through the adapter and clicks it with performItemClick, which calls the
        // grid's item click listener for that position.
        View cell = gridView.getAdapter().getView(position, null, gridView);
        gridView.performItemClick(cell, position, 0);
    }

    @Test
    public void webImageGoesOnToNewItemWithPageAddressAndTitle() throws Exception {
        String page = servePage();
        signedInUser("anna");
        MyListsActivity screen = menuScreen();
        GrabFromWebActivity browser = start(GrabFromWebActivity.class, grab(screen, R.id.submenu_grab_from_web));
        GridView grid = (GridView) grabImagesOf(browser, page).findViewById(R.id.gridview);

        // Fresco can't load the image by address here: it stays loading.
        tap(grid, 1);
        // An image that is still loading shows this message when tapped, and nothing is started.
        assertEquals(app().getString(R.string.image_still_loading), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(browser));

        // Cell 0 is the data-URI JPEG, which decodes locally, so tapping it goes on to
        // NewItemActivity.
        tap(grid, 0);
        Intent newItem = nextStarted(browser);
        assertStarted(NewItemActivity.class, newItem);
        assertEquals(page, newItem.getStringExtra("web_address"));
        assertEquals(page, newItem.getStringExtra("item_title")); // the shadow WebView's title is its address
        assertTrue(newItem.getStringExtra("image_url").startsWith("data:image/jpeg;base64,"));
        // The web image is passed on at its own 400 by 300 size, not cropped to the square side.
        assertEquals(400, image(newItem).getWidth());
        assertEquals(300, image(newItem).getHeight());
    }

    @Test
    public void webScreenshotChoiceShowsGrabItInASquareBorder() throws Exception {
        String page = servePage();
        signedInUser("anna");
        GrabFromWebActivity browser = start(GrabFromWebActivity.class);
        GrabFromWebImageActivity grid = grabImagesOf(browser, page);
        // Choosing the screenshot finishes the grid. The test then hands its result back to the
        // browser by hand, using the grid's own code and intent.
        click(grid, R.id.screenShot);
        assertTrue(grid.isFinishing());
        shadowOf(browser).receiveResult(new Intent(browser, GrabFromWebImageActivity.class),
                shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        // After that result, the browser shows the Grab it button in place of the grab icon.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.grabButton).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.camera).getVisibility());
        // Robolectric's WebView has no size and draws nothing, so Grab it can't take the
        // screenshot here (getDrawingCache is null): the job runs up to this button.
        View border = browser.findViewById(R.id.browserViewBorder);
        // The border must be a square whose side is the screen width in pixels.
        int side = app().getResources().getDisplayMetrics().widthPixels;
        assertEquals(side, border.getLayoutParams().width);
        assertEquals(side, border.getLayoutParams().height);
    }
}
