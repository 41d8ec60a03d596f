package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelremex.geoapteka.ui.activities.NoServicesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screen shown where Google Play services are missing. */
public class NoServicesTest extends AppTest {

    @Test
    public void showsTheNoServicesScreenAndRedrawsItOnRotation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoServicesActivity.class);
        ActivityController<NoServicesActivity> controller = Robolectric.buildActivity(NoServicesActivity.class, intent).setup();
        NoServicesActivity activity = controller.get();
        ImageView picture = (ImageView) activity.findViewById(R.id.empty_bg);
        Drawable before = picture.getDrawable();
        assertEquals(R.drawable.bg_alert, shadowOf(before).getCreatedFromResId());
        TextView message = (TextView) ((ViewGroup) picture.getParent()).getChildAt(1);
        assertEquals(activity.getString(R.string.no_services), message.getText().toString());

        // The activity handles rotation itself: the same screen stays and the picture is loaded again.
        // The app has set its language (Russian), so the turn changes the orientation and size only.
        RuntimeEnvironment.setQualifiers("+ru-rRU-land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertNotSame(before, picture.getDrawable());
        assertEquals(R.drawable.bg_alert, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
