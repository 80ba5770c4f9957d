package com.obvovia.rss.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.news.mma.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.StubServer;

/**
 * The start, not a test: `mvn test -Dtest=Start` opens the main screen as a phone would, prints
 * its visible texts and writes target/start.png. It plays the host's part: it serves the feed
 * sites (stubs/www), launches MainActivity and runs the services that the app starts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest
{
    @Test
    public void start() throws Exception
    {
        StubServer.start();
        MainActivity activity = startMain();
        runStartedServices();
        idleUntil(() -> listAdapter(activity).getCursor() != null);
        System.out.println("Title: " + activity.getTitle());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        printTexts(activity.findViewById(R.id.container));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
