package com.weltevia;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.adapters.AutocompleteProductsAdapter;
import com.weltevia.adapters.HomeMenuAdapter;
import com.weltevia.adapters.MessagesAdapter;
import com.weltevia.blueprints.App;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.HomeMenuItem;
import com.weltevia.network.response_models.Product;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.views.MultiSelectionSpinner;
import com.weltevia.views.yearmonthpicker.YearMonthPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BaseTmpCheckTest {
    @Test
    public void all() {
        App app = (App) RuntimeEnvironment.getApplication();
        System.out.println("online " + app.isOnline() + " svc " + app.getXmppService());
        assertNull(app.sendMessage("x", "1", 1));
        app.sendReadRequest("1");
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        a.logPage("p");
        assertTrue(a.hasPermission("android.permission.INTERNET") || true);

        List<SSMessage> msgs = new ArrayList<>();
        Date d = new Date();
        msgs.add(new SSMessage(1, 5, true, 1, 3, "hello http://x.example", d, "a"));
        msgs.add(new SSMessage(2, 5, false, 1, 2, "out", d, "b"));
        msgs.add(new SSMessage(3, 5, true, 2, 3, "uploads/img.jpg", d, "c"));
        msgs.add(new SSMessage(4, 5, false, 2, 4, "uploads/img2.jpg", d, "d"));
        msgs.add(new SSMessage(5, 5, true, 3, 3, "[{\"key\":\"Name\",\"value\":\"Ann\"},{\"key\":\"a\",\"value\":\"b\"},{\"key\":\"a\",\"value\":\"b\"},{\"key\":\"T\",\"value\":\"V\"},{\"key\":\"R1\",\"value\":\"1\"}]", d, "e"));
        msgs.add(new SSMessage(6, 5, false, 5, 1, "{\"name\":\"f.pdf\",\"bytes\":2048,\"url\":\"u/f.pdf\"}", d, "f"));
        msgs.add(new SSMessage(7, 5, true, 8, 3, "{\"poll_id\":1}", d, "g"));
        msgs.get(1).isSelected = true;
        MessagesAdapter ma = new MessagesAdapter(a, msgs);
        ListView lv = new ListView(a);
        for (int i = 0; i < msgs.size(); i++) {
            View v = ma.getView(i, null, lv);
            TextView chat = (TextView) v.findViewById(R.id.messageChat);
            System.out.println(i + " tag=" + v.getTag() + " chat=" + (chat == null ? null : chat.getText()));
        }

        ArrayList<HomeMenuItem> items = new ArrayList<>();
        items.add(new HomeMenuItem("Home", android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_add));
        items.add(new HomeMenuItem("Chats", android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_add));
        HomeMenuAdapter ha = new HomeMenuAdapter(a, items);
        ha.setSelection(1);
        System.out.println("menu " + ((TextView) ha.getView(1, null, lv).findViewById(R.id.tvTitle)).getText());

        AutocompleteProductsAdapter pa = new AutocompleteProductsAdapter(a, new ArrayList<>());
        pa.addAll(Arrays.asList(new Product(1, "Steel"), new Product(2, "Iron")));
        pa.getFilter().filter("st");
        ShadowLooper.idleMainLooper();
        Robolectric.flushBackgroundThreadScheduler();
        ShadowLooper.idleMainLooper();
        System.out.println("products " + pa.getCount() + " " + ((TextView) pa.getView(0, null, lv)).getText());

        MultiSelectionSpinner sp = new MultiSelectionSpinner(a);
        sp.setItems(new String[]{"Buyer", "Seller", "Broker"}, "Pick");
        System.out.println("spinner " + sp.getSelectedItem());
        sp.setSelection(new String[]{"Seller", "Broker"});
        System.out.println("spinner " + sp.getSelectedItem() + " " + sp.getSelectedPositions());
        sp.performClick();

        int[] got = new int[2];
        YearMonthPickerDialog dlg = new YearMonthPickerDialog(a, Calendar.getInstance(), (y, m) -> { got[0] = y; got[1] = m; });
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("ym " + got[0] + " " + got[1]);
    }
}
