/*
 * Runs the partner-shop flow in ozonActivity and the delivery form in FreeDeliviry under
 * Robolectric, with ApiServer holding accounts, carts and orders. ozonActivity keeps all its steps
 * in one ViewFlipper, and step() reads the shown child: 0 sign-in, 1 sign-up, 2 cart, 3 delivery,
 * 4 payment, 5 address and 6 confirm, as the tests pass through them. Buttons are found by visible
 * text, spinners are set and the main looper idled so their listeners run, and replies are awaited
 * on toasts, dialogs or the step index. Totals follow server prices: two of 9001 at 450 and one
 * 9004 at 1500 make 2400, a 240 discount leaves 2160, and 150 delivery makes 2310.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belberen.app.activity.FreeDeliviry;
import com.belberen.app.activity.SettingsActivity;
import com.belberen.app.activity.giftDesc;
import com.belberen.app.activity.ozonActivity;
import com.belberen.app.helper.userData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import apistub.ApiServer;

/** Partner shop (ozonActivity, cart, checkout) and other shops' delivery (FreeDeliviry). */
public class ShopTest extends AppFlow {
    /**
     * The signed-in user, set by shopUser or by the test itself; its uid is used to read the cart
     * and shop account back from ApiServer.
     */
    private JSONObject u;

    /** A user with a shop account and the given goods in the cart. */
    private void shopUser(String items) throws Exception {
        u = signIn("+79001112233", "Анна", "Петрова");
        // Registers the shop account on the server directly, so tests begin at the sign-in step
        // with valid credentials; items is a comma list of id:count pairs such as 9001:2,9004:1.
        api(u, "POST", "ozon_reg", "email=anna@mail.example&clientPassword=pw");
        if (items != null)
            api(u, "POST", "add_to_cart", "cartItems=" + items);
    }

    /** The gift description as appViewActivity.getGiftDesc opens it. */
    private giftDesc gift(String gid) throws Exception {
        // Builds the data extra the gift screen reads from the server's description reply plus the
        // gid, with is_added and is_users set to false and cid empty.
        JSONObject g = api(u, "GET", "gift/" + gid + "/description?lang=ru", "").getJSONObject("gift")
                .put("gid", gid).put("is_added", false).put("cid", "").put("is_users", "false");
        return launch(giftDesc.class, new Intent(app, giftDesc.class).putExtra("data", g.toString()));
    }

    private ozonActivity fromSettings() {
        // Opens the shop as Settings does, by calling showOzonCart on it and taking the
        // ozonActivity it started.
        SettingsActivity s = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        s.showOzonCart(null);
        return next(s, ozonActivity.class);
    }

    private static View button(View v, String text) {
        // Depth-first search for a shown Button with exactly that text, skipping hidden ones so a
        // button on a flipper step that is not displayed is never clicked.
        if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(text))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null)
                return b;
        }
        return null;
    }

    private static void click(Activity a, int text) {
        // Throws a NullPointerException when no shown button has that text, which fails the test
        // at that step.
        button(a.getWindow().getDecorView(), a.getString(text)).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static int step(ozonActivity o) {
        return ((ViewFlipper) o.findViewById(R.id.ozonFlipper)).getDisplayedChild();
    }

    private static String title(ozonActivity o) {
        return o.getActionBar().getCustomView().<TextView>findViewById(R.id.txtActbarTitle).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(ozonActivity o, int id, int position) {
        ((Spinner) o.findViewById(id)).setSelection(position);
        // Idling the main looper lets the spinner's posted selection callback run, so the screen
        // has reacted before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(ozonActivity o) {
        // Sends only a back key down event, which ozonActivity handles step by step instead of
        // finishing at once.
        o.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no alert or the latest one has been dismissed, so waits can
        // poll it.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static void signInShop(ozonActivity o, String email, String pass) {
        type(o, R.id.txtOLogin, email);
        type(o, R.id.txtOPass, pass);
        click(o, R.string.l2_signin);
    }

    private static ListView rows(ozonActivity o) {
        return (ListView) o.findViewById(android.R.id.list);
    }

    @Test
    public void signUpFromSettingsOpensCartAndBackLeaves() throws Exception {
        u = signIn("+79001112233", "Анна", "Петрова");
        ozonActivity o = fromSettings();
        // The sign-up link moves to step 1; signing up stores the email on the server account and
        // the password locally, then shows the cart.
        click(o, R.string.txtRegOzon);
        assertEquals(1, step(o));
        type(o, R.id.txtEmail, "anna@mail.example");
        type(o, R.id.txtOPassU, "pw");
        click(o, R.string.l2_signup);
        await(() -> step(o) == 2 && rows(o) != null);
        assertEquals("Корзина", title(o));
        assertEquals("anna@mail.example", ApiServer.user(u.getString("uid")).getString("ozon"));
        assertEquals("pw", new userData().readUserData(app).getString("ozon_pass"));
        // No log may be written under this tag during sign-up.
        assertTrue(ShadowLog.getLogsForTag("wini response return_shop").isEmpty());
        // Back from the cart skips the sign-up step and lands on sign-in; back again finishes with
        // res set to cancel.
        back(o);
        assertEquals(0, step(o));
        assertEquals("Магазин", title(o));
        back(o);
        assertTrue(o.isFinishing());
        assertEquals("cancel", shadowOf(o).getResultIntent().getStringExtra("res"));
    }

    @Test
    public void signInFromGiftPutsItInCart() throws Exception {
        shopUser(null);
        giftDesc d = gift("111");
        // buyGift is called directly with a null view; for this gift it opens the shop in
        // ozonActivity.
        d.buyGift(null);
        ozonActivity o = next(d, ozonActivity.class);
        click(o, R.string.l2_signin);
        // Each empty field is refused with its own toast and the sign-in step stays.
        assertEquals("Введите логин", ShadowToast.getTextOfLatestToast());
        type(o, R.id.txtOLogin, "anna@mail.example");
        click(o, R.string.l2_signin);
        assertEquals("Введите пароль", ShadowToast.getTextOfLatestToast());
        signInShop(o, "anna@mail.example", "pw");
        // After sign-in the gift is in the cart, one of item 9001 on the server, and the list
        // shows it as its only row.
        await(() -> rows(o) != null && rows(o).getChildCount() == 1);
        assertEquals("Булгаков М. А. «Мастер и Маргарита»", text(o, R.id.txtCartName));
        // the room a long name has ends where the delete label begins
        View room = (View) o.findViewById(R.id.txtCartName).getParent();
        ViewGroup row = (ViewGroup) rows(o).getChildAt(0);
        int[] roomAt = new int[2], deleteAt = new int[2];
        room.getLocationInWindow(roomAt);
        row.getChildAt(row.getChildCount() - 1).getLocationInWindow(deleteAt);
        // The container's right edge is its left position plus its width, compared with the left
        // position of the row's last child.
        assertTrue(roomAt[0] + room.getWidth() <= deleteAt[0]);
        assertEquals(1, ApiServer.user(u.getString("uid")).getJSONObject("cart").getInt("9001"));
        // Email and password are both kept in the stored user data, and a new ozonActivity fills
        // its sign-in fields from them.
        JSONObject stored = new userData().readUserData(app);
        assertEquals("anna@mail.example pw", stored.getString("ozon_email") + " " + stored.getString("ozon_pass"));
        ozonActivity again = launch(ozonActivity.class, new Intent(app, ozonActivity.class)
                .putExtra("cartList", "true").putExtra("gid", ""));
        assertEquals("anna@mail.example", text(again, R.id.txtOLogin));
        assertEquals("pw", text(again, R.id.txtOPass));
    }

    @Test
    public void cartShowsRowsTotalsAndOutOfStockAndRemovesRow() throws Exception {
        // Three items go in but two rows show: the alert names the out-of-stock item, and the
        // totals count only the shown rows, 900 plus 1500.
        shopUser("9001:2,9005:1,9004:1");
        ozonActivity o = fromSettings();
        signInShop(o, "anna@mail.example", "pw");
        await(() -> rows(o) != null && rows(o).getChildCount() == 2 && alert() != null);
        assertEquals("Внимание! Данные товары отсутствуют на складе: \nТолстой Л. Н. «Война и мир», подарочное издание\n", alert());
        assertEquals("Скидка: 240 руб.", text(o, R.id.txtDiscount));
        assertEquals("Сумма: 2400 руб.", text(o, R.id.txtTotal));
        assertEquals("К оплате: 2160 руб.", text(o, R.id.txtTotalSum));
        assertEquals("2 шт.", ((TextView) rows(o).getChildAt(0).findViewById(R.id.txtCartCount)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The view with id 1 in the second row asks for confirmation; confirming deletes 9004 on
        // the server, so the total drops to 900 while the out-of-stock 9005 stays in the cart.
        rows(o).getChildAt(1).findViewById(1).performClick();
        assertEquals("Удалить подарок?", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(o) != null && rows(o).getChildCount() == 1);
        assertEquals("Сумма: 900 руб.", text(o, R.id.txtTotal));
        assertEquals("{\"9001\":2,\"9005\":1}", ApiServer.user(u.getString("uid")).getJSONObject("cart").toString());
    }

    @Test
    public void checkoutCreatesOrderWithCartItems() throws Exception {
        shopUser("9001:2,9004:1");
        ozonActivity o = fromSettings();
        signInShop(o, "anna@mail.example", "pw");
        await(() -> rows(o) != null && rows(o).getChildCount() == 2);
        // Ordering moves to step 3, where the delivery-type frame appears once its reply arrives;
        // each spinner choice reloads the description text.
        click(o, R.string.l2_order);
        await(() -> step(o) == 3 && o.findViewById(R.id.frmDeliveryType).getVisibility() == View.VISIBLE);
        select(o, R.id.sDeliveryType, 1);
        await(() -> text(o, R.id.txtDData).startsWith("Адрес: ул. Тверская"));
        select(o, R.id.sDeliveryPoint, 1);
        await(() -> text(o, R.id.txtDData).startsWith("Адрес: Ленинградский"));
        // The description adds the 150 delivery cost to the 2160 order total, giving 2310.
        assertTrue(text(o, R.id.txtDData).endsWith("Стоимость доставки: 150\nСтоимость заказа: 2160\nОбщая стоимость: 2310"));
        click(o, R.string.l2_next);
        await(() -> step(o) == 4);
        select(o, R.id.sPaymentType, 1);
        await(() -> text(o, R.id.txtPaymentDesc).startsWith("Оплата картой на"));
        select(o, R.id.sSubTypePayment, 1);
        await(() -> text(o, R.id.txtPaymentDesc).startsWith("Оплата картой через"));
        click(o, R.string.l2_next);
        await(() -> step(o) == 5);
        assertEquals("Петрова Анна Город: Москва", text(o, R.id.txtOOSName) + " " + text(o, R.id.txtOOName) + " " + text(o, R.id.txtOCity));
        // Back moves one checkout step at a time, here from the address step to payment, and next
        // returns to it.
        back(o);
        assertEquals(4, step(o));
        assertEquals("Способ оплаты", title(o));
        click(o, R.string.l2_next);
        await(() -> step(o) == 5);
        // Address and zip are typed on step 5; the order records them with the shop email and the
        // 2310 total.
        type(o, R.id.txtOAddressText, "ул. Ленина, 1");
        type(o, R.id.txtZip, "125000");
        click(o, R.string.l2_next);
        await(() -> step(o) == 6);
        back(o);
        assertEquals(5, step(o));
        click(o, R.string.l2_next);
        await(() -> step(o) == 6);
        select(o, R.id.sDeliveryMethod, 1);
        // Confirming sends the order, shows a toast and finishes the activity; the server order
        // lists both cart items and the server cart is emptied.
        click(o, R.string.l2_confirm);
        awaitToast("Товар заказан");
        assertTrue(o.isFinishing());
        JSONObject order = ApiServer.orders().getJSONObject(0);
        JSONArray items = order.getJSONArray("items");
        // delivery, payment and choice are the values the server recorded for the spinner
        // selections made above.
        assertEquals("shop 9001:2 9004:1 2 3 2", order.getString("type") + " " + items.getJSONObject(0).getString("ItemId") + ":"
                + items.getJSONObject(0).getString("Quantity") + " " + items.getJSONObject(1).getString("ItemId") + ":"
                + items.getJSONObject(1).getString("Quantity") + " " + order.get("delivery") + " " + order.get("payment") + " " + order.get("choice"));
        assertEquals("ул. Ленина, 1 125000 anna@mail.example 2310", order.get("address") + " " + order.get("zip") + " " + order.get("email") + " " + order.get("sum"));
        assertEquals(0, ApiServer.user(u.getString("uid")).getJSONObject("cart").length());
    }

    @Test
    public void otherShopDeliveryAndNoPartner() throws Exception {
        u = signIn("+79001112233", "Анна", "Петрова");
        giftDesc d = gift("121");
        d.buyGift(null);
        FreeDeliviry f = next(d, FreeDeliviry.class);
        assertEquals("121", f.getIntent().getStringExtra("gid"));
        // The five address fields are joined with commas into one address; the phone field is
        // still empty, so the first send is refused with a dialog.
        type(f, R.id.lbl1, "125000");
        type(f, R.id.lbl2, "Москва");
        // The street holds &, = and +, and the order's address must show them unchanged.
        type(f, R.id.lbl3, "Тверская & Моховая=1+2");
        type(f, R.id.lbl4, "7");
        type(f, R.id.lbl5, "12");
        click(f, R.string.l2_send);
        assertEquals("Заполните все поля!", alert());
        type(f, R.id.lbl6, "+7 900 111-22-33");
        click(f, R.string.l2_send);
        await(() -> "Заказ успешно отправлен!".equals(alert()));
        JSONObject order = ApiServer.orders().getJSONObject(0);
        assertEquals("other 121 125000, Москва, Тверская & Моховая=1+2, 7, 12 +7 900 111-22-33", order.get("type") + " " + order.get("gid")
                + " " + order.get("address") + " " + order.get("phone"));

        // Gift 321 has no partner shop, so buying it only shows an alert and starts nothing.
        giftDesc none = gift("321");
        none.buyGift(null);
        assertTrue(alert().startsWith("Сожалеем, но данный подарок не предложен"));
        assertNull(shadowOf(none).peekNextStartedActivityForResult());
    }

    @Test
    public void refusalsShowTheirMessageAndKeepTheStep() throws Exception {
        shopUser(null);
        ozonActivity o = fromSettings();
        // Wrong shop credentials are refused by toast, first an unknown email and then a wrong
        // password, and the flipper stays on step 0.
        signInShop(o, "boris@mail.example", "pw");
        awaitToast("Такой пользователь не зарегистрирован");
        signInShop(o, "anna@mail.example", "bad");
        awaitToast("Неверный e-mail или пароль");
        assertEquals(0, step(o));
        // Sign-up is refused for an empty email and then for an email already registered, staying
        // on step 1.
        click(o, R.string.txtRegOzon);
        click(o, R.string.l2_signup);
        assertEquals("Введите e-mail", ShadowToast.getTextOfLatestToast());
        type(o, R.id.txtEmail, "anna@mail.example");
        type(o, R.id.txtOPassU, "pw");
        click(o, R.string.l2_signup);
        awaitToast("Пользователь с таким e-mail уже зарегистрирован");
        assertEquals(1, step(o));
        back(o);
        signInShop(o, "anna@mail.example", "pw");
        // The cart is empty, so the total is 0 and ordering is refused by toast, staying on step
        // 2.
        await(() -> step(o) == 2 && rows(o) != null);
        assertEquals("К оплате: 0 руб.", text(o, R.id.txtTotalSum));
        click(o, R.string.l2_order);
        awaitToast("Корзина пуста");
        assertEquals(2, step(o));

        // FreeDeliviry opened directly with every field set to 1: the phone check refuses it and
        // no order is stored.
        FreeDeliviry f = launch(FreeDeliviry.class, new Intent(app, FreeDeliviry.class)
                .putExtra("cartList", "false").putExtra("gid", "121"));
        for (int id : new int[] {R.id.lbl1, R.id.lbl2, R.id.lbl3, R.id.lbl4, R.id.lbl5, R.id.lbl6})
            type(f, id, "1");
        click(f, R.string.l2_send);
        awaitToast("Неверный номер телефона");
        assertEquals(0, ApiServer.orders().length());
    }
}
