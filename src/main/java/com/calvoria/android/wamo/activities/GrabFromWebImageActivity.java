/*
 * Lists the images found in a web page's HTML as a two-column grid and lets the user pick one,
 * which is resized and passed to NewItemActivity. onCreate reads the page address, challenge and
 * item title from the intent, and takes over the HTML held in the static WamoApplication.html.
 * onResume runs a background task that parses that HTML with Jsoup, gathers sources from inline
 * data:image text and from img tags, removes duplicates, makes relative sources absolute, and then
 * binds the adapter on the UI thread. removeItemWithUrl, the ListViewController callback, drops
 * one entry and shows the empty notice once none are left.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.GrabImageAdapter;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.helpers.BitmapHelper;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.GrabImage;
import com.calvoria.android.wamo.enums.CustomIntentResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import roboguice.inject.InjectView;

public class GrabFromWebImageActivity extends BaseActivity implements ListViewController {

    @InjectView(R.id.screenShot)
    private Button selectScreenShot;

    @InjectView(R.id.pageNameText)
    private TextView pageNameText;

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @InjectView(R.id.noImagesFound)
    private LinearLayout noImageFoundText;

    /**
     * Page address from the "web_address" extra; it is both the base for relative image sources
     * and the address passed on to NewItemActivity.
     */
    private String loadUrl;
    private GrabImageAdapter adapter;
    private ArrayList<GrabImage> grabImageList;
    private GridView gridview;

    private String itemTitle;
    private String html;
    private Challenge challenge;

    /**
     * Raw source strings already seen, shared by both scanning passes so that a source found twice
     * is listed once.
     */
    private final ArrayList<String> uniqueSrcList = new ArrayList<String>();

    /**
     * Both are set by the background task before any source is resolved; fetchImage reads them to
     * resolve relative and protocol-relative sources.
     */
    private URL pageUrl;
    private String protocol = "";

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.screen_grab_from_web_image);

        // Extract URL from the intent object.
        loadUrl = getIntent().getStringExtra("web_address");
        // Concatenating with an empty string always yields a String, even when the static is null.
        // The static is then cleared so the HTML is not left behind for a later screen.
        html = WamoApplication.html + "";
        WamoApplication.html = "";

        challenge = (Challenge) getIntent().getSerializableExtra("challenge");
        itemTitle = getIntent().getStringExtra("item_title");

        grabImageList = new ArrayList<GrabImage>();
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setNumColumns(2);

        // The adapter is created here but only attached to the grid after the background scan has
        // filled the list.
        adapter = new GrabImageAdapter(this);

        //Get button action from the screen, button action can be give at the layout level
        viewHelper.setPageName(pageNameText, R.string.grab_image_title).hookUpBackButton(navigationBack, this);
        viewHelper.hookUpBackButton(navigationBack, this);
        selectScreenShot.setOnClickListener(returnNoImagesAvailable());
    }

    @NonNull
    private View.OnClickListener returnNoImagesAvailable() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent returnIntent = new Intent();
                // NO_IMAGES_AVAILABLE with an empty intent is what the caller receives when the
                // screenshot button is pressed instead of picking an image.
                setResult(CustomIntentResult.NO_IMAGES_AVAILABLE, returnIntent);
                finish();
            }
        };
    }

    @Override

    public void removeItemWithUrl(final String imageUrl) {
        // The list and the adapter are changed on the UI thread because the grid reads them there.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // imageWithUri gives the entry's position, or a negative value when no entry has
                // that URL; in that case nothing is removed.
                int position = adapter.imageWithUri(imageUrl);
                if (position >= 0) {
                    grabImageList.remove(position);
                    adapter.notifyDataSetChanged();
                }

                if (grabImageList.size() == 0) {
                    displayNoImageResult();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the grid is bound its list is read on the UI thread, so it is not refilled from the
        // background task when the screen returns; the page's HTML has not changed.
        if (gridview.getAdapter() != null) return;
        activityHelper.startTaskWithProgressBar(this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Both lists are emptied so that rerunning the task does not add every source
                // twice.
                grabImageList.clear();
                uniqueSrcList.clear();

                // The page address and its protocol are used to make relative image sources
                // absolute. A null or malformed address throws here and no images are
                // listed.
                URL url = new URL(loadUrl);

                pageUrl = url;
                protocol = url.getProtocol();

                Document doc = Jsoup.parse(html);
                // Inline data:image sources are gathered first, so they come before img tag
                // sources in the grid; both passes go through fetchImage and share its duplicate
                // check.
                fetchGoogleImages(doc);
                Elements imgTags = doc.select("img");

                fetchImagesFromNodeList(imgTags);

                // The notice is shown, but the grid is still bound below, so the screen ends up
                // with an empty adapter.
                if (grabImageList.size() == 0) {
                    displayNoImageResult();
                }

                displayImageOnGridView();
                return null;
            }
        });
    }

    private void displayImageOnGridView() {

        // The list is handed over on the background thread; only setAdapter and the click listener
        // are posted to the UI thread.
        adapter.setImageList(grabImageList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gridview.setAdapter(adapter);

                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        imageOnClickListener(v, position);
                    }
                });
            }
        });
    }

    private void imageOnClickListener(View imageView, int position) {

        // The adapter returns the bytes already downloaded for this cell; null or empty bytes mean
        // the image has not arrived yet, so a toast is shown instead.
        byte[] imageBytes = adapter.getDownloadedImage(imageView);

        if(imageBytes != null && imageBytes.length > 0) {

            imageBytes = BitmapHelper.resizeImageInByteArray(imageBytes);

            GrabImage image = grabImageList.get(position);

            Intent intent = new Intent(this, NewItemActivity.class);

            intent.putExtra("cropped_image", imageBytes);
            intent.putExtra("image_url", image.getUrl());
            intent.putExtra("web_address", loadUrl);

            intent.putExtra("challenge", challenge);
            intent.putExtra("item_title", itemTitle);

            startActivity(intent);
        }
        else {
            Toast.makeText(GrabFromWebImageActivity.this, R.string.image_still_loading, Toast.LENGTH_LONG).show();
        }

    }

    private void fetchGoogleImages(Document doc) {
        // Group 1 takes the text from "data:image" up to the next double quote, but only when the
        // character before it is not "(". So src="data:image/png;..." is captured without its
        // quotes, while CSS url(data:image...) is skipped.
        Pattern p = Pattern.compile("[^\\(](data:image[^\"]*)");
        Matcher m = p.matcher(doc.html());
        while (m.find()) {
            fetchImage(m.group(1));
        }
    }

    private void fetchImagesFromNodeList(Elements imgTags) {

        for (Element image : imgTags) {
            String src = getUrl(image);
            fetchImage(src);
        }
    }

    /**
     * Jsoup gives an empty string for a missing attribute, so a lazy-load data-src wins when
     * present and src is used otherwise.
     */
    private String getUrl(Element image) {
        String src = image.attr("data-src");
        if (src == null || src.length() <= 0) {
            src = image.attr("src");
        }
        return src;
    }

    private void fetchImage(String src) {
        // Duplicates are found by comparing the raw text, before it is resolved.
        if (!uniqueSrcList.contains(src)) {
            uniqueSrcList.add(src);

            // If a source cannot be resolved or a GrabImage cannot be built, the error is logged and
            // only that source is skipped.
            try {
                // Sources already absolute, protocol-relative or inline are left as they are;
                // anything else is treated as a path relative to the page.
                if (!src.startsWith("http://") && !src.startsWith("https://") && !src.startsWith("//") && !src.startsWith("data:image")) {
                    // Relative paths are resolved against the page's own address.
                    src = new URL(pageUrl, src).toString();
                } else if (src.startsWith("//")) {
                    src = protocol + ":" + src;
                }

                GrabImage grabImage = new GrabImage(src, null);
                grabImageList.add(grabImage);
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
            }
        }
    }

    /**
     * This is called from the background task and from the UI handler; the visibility change
     * itself is posted to the UI thread. Nothing in this class hides the notice again.
     */
    public synchronized void displayNoImageResult() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                noImageFoundText.setVisibility(View.VISIBLE);
            }
        });
    }

}
