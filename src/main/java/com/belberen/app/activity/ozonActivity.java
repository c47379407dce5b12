/*
 * Runs a multi-screen checkout inside one activity, using a ViewFlipper whose shown child is
 * mirrored in reg_view_number so the Back key can step to the previous screen. The flow goes from
 * sign-in or registration to the cart, then address and delivery, payment type, recipient data,
 * delivery choice, and finally order creation. Each step posts a form body through reqC together
 * with the stored uid and secret. Its completion listener parses JSON, continues only when code
 * equals "G01", and otherwise toasts the server's msg. Responses are kept in fields, and spinner
 * positions index into them, so each step depends on the earlier ones having filled those fields.
 * The orderId returned by checkout_start is sent as guidValue in every later request.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belberen.app.R;
import com.belberen.app.fragment.cartItemsFragment;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cart fragment's interaction listener so cartItemsFragment can call back into this
 * activity; the callback itself does nothing here.
 */
public class ozonActivity extends MainFragmentActivity implements
		cartItemsFragment.OnFragmentInteractionListener {

	ActionBar actionBar;
	userData user_data;
	userDataSingleton userDataS;
	/**
	 * Children 0 to 6 are the screens the methods below switch to: 0 sign-in, 1 registration, 2
	 * cart, 3 address and delivery, 4 payment type, 5 recipient data, 6 delivery choice.
	 */
	ViewFlipper VFlipper;
	/**
	 * The first pair is installed whenever a screen advances and the "Back" pair in onKeyDown.
	 * Every forward method reinstalls the forward pair, because onKeyDown leaves the back pair in
	 * place.
	 */
	Animation animationFlipIn, animationFlipOut, animationFlipInBack,
			animationFlipOutBack;
	View mCustomView;
	TextView mTitleTextView;
	/**
	 * Stays empty until checkout_start returns OrderGuid; every later request sends it as
	 * guidValue.
	 */
	String orderId = "";
	/**
	 * Spinner positions, with -1 meaning nothing has been chosen yet. Several request methods send
	 * nothing while regionID or areaId is still negative.
	 */
	int regionID = -1;
	int areaId = -1;
	int deliveryGroupId = -1;
	int deliveryItemId = -1;
	/**
	 * Server ids copied as strings from the chosen JSON entries and concatenated into later form
	 * bodies; they stay empty until the matching selection handler runs.
	 */
	String area_id = "";
	String address_id = "";
	String delivery_id = "";
	String payment_type_id = "";
	String deliveryMethodData_id = "";
	/**
	 * Has no initializer, so it is 0 until the delivery-choice spinner reports a selection.
	 */
	int dMethodID;
	/**
	 * Comma-separated "ItemId:Quantity" pairs, for example "10:2,11:1". addGiftToCart sets it,
	 * fillCart rebuilds it from the server cart, and createOrder sends it.
	 */
	String cart_items = "";
	/**
	 * Kept equal to the ViewFlipper's displayed child; onKeyDown switches on it to decide where
	 * Back leads.
	 */
	int reg_view_number = 0;
	/**
	 * Holds the id of the tapped delete view, which dellGift uses directly as a position in
	 * CartItems; fillCart resets it to -1.
	 */
	int dell_item_id = -1;
	JSONObject lastGiftData = null; // Хранение данных последнего подарочного
									// товара
	JSONObject cartData = null; // Хранение данных через обработчик cart_get
	JSONObject addressData = null; // Хранение данных через обработчик
									// delivery_addresses_get
	JSONObject deliveryData = null; // Хранение данных через обработчик
									// delivery_variants_get
	JSONObject deliveryMethodData = null; // Хранение данных через обработчик
											// delivery_choices_get
	JSONObject paymentData = null; // Хранение данных через обработчик
									// payments_variants_get
	JSONObject orderUserData = null; // Хранение данных через обработчик
									// order_parameters_get_for_collect

	cartItemsFragment cart_fragment = null;
	/**
	 * Label arrays for the spinners. Each fill method allocates a fresh array sized from the JSON,
	 * and it keeps the previous array if the lookup throws before that allocation.
	 */
	String[] regionArr;
	String[] cityArr;
	String[] deliveryArr;
	String[] deliveryPoints;
	String[] dMethodArr;
	String[] mainPaymentTypes;
	String[] paymentTypes;
	/**
	 * Positions in PaymentGroups and in the chosen group's PaymentTypes; addPaimentDesc uses both
	 * to reach a single payment entry.
	 */
	int mainPaymentTypesID = -1;
	int mainPaymentSubTypesID = -1;

	/**
	 * Builds the custom action bar, loads the four flip animations, starts on screen 0 and
	 * prefills the sign-in fields from stored user data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Publishes this activity through the VersionServer singleton before anything else runs.
		VersionServer.getInstance().activity = ozonActivity.this;

		setContentView(R.layout.activity_ozon);

		actionBar = getActionBar();
		userDataS = userDataSingleton.getInstance();
		user_data = new userData();

		// Вывод шапки со своим заголовком
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The inflated title layout replaces the default action bar title; mTitleTextView is kept
		// so each screen change can retitle it.
		mCustomView = LayoutInflater.from(this).inflate(
				R.layout.actbar_title_c, null);
		mTitleTextView = (TextView) mCustomView
				.findViewById(R.id.txtActbarTitle);
		mTitleTextView.setText(R.string.title_activity_ozon);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		// Завершение вывода шапки

		// Initialize ViewFlipper View
		VFlipper = (ViewFlipper) this.findViewById(R.id.ozonFlipper);

		// Declare in and out animations and load them using AnimationUtils
		// class
		animationFlipIn = AnimationUtils.loadAnimation(this, R.anim.flip_in);
		animationFlipOut = AnimationUtils.loadAnimation(this, R.anim.flip_out);
		animationFlipInBack = AnimationUtils.loadAnimation(this,
				R.anim.flip_in_back);
		animationFlipOutBack = AnimationUtils.loadAnimation(this,
				R.anim.flip_out_back);

		// Starting on child 0 keeps reg_view_number and the flipper in step from the beginning.
		reg_view_number = 0;
		VFlipper.setDisplayedChild(0);

		VFlipper.setInAnimation(animationFlipIn);
		VFlipper.setOutAnimation(animationFlipOut);

		// getUserData returns the JSONObject shared by every method here; put calls elsewhere
		// change it for all later requests.
		JSONObject uData = userDataS.getUserData();

		try {
			if (!uData.getString("ozon_email").equals("ozon_email")
					&& !uData.getString("ozon_pass").equals("ozon_pass")) {
				((TextView) findViewById(R.id.txtOLogin)).setText(uData
						.getString("ozon_email"));
				((TextView) findViewById(R.id.txtOPass)).setText(uData
						.getString("ozon_pass"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The shared title layout carries a create-item button that this screen hides.
		TextView tv = (TextView) mCustomView.findViewById(R.id.btnCreateItem);
		tv.setVisibility(View.INVISIBLE);
	}

	/**
	 * Encodes a value for an application/x-www-form-urlencoded body. For example, "a b@c" becomes
	 * "a+b%40c". Java guarantees UTF-8 support, so the checked exception is rethrown unchecked.
	 */
	private static String formValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the clicked view's id and discards it, so a click here has no effect.
	 */
	public void actBarMenuItemClicked(View v)
			throws ExecutionException, InterruptedException, ParseException {
		// Нажатие на пункт в шапке
		v.getId();
	}

	/**
	 * Handles only the first Back event of a press and maps each screen to its predecessor; every
	 * other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean supRetVal = true;

		// With the repeat count at 0, holding Back does not skip several screens at once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Нажатие на кнопку Назад для выхода из активити или возврата на
			// предыдущий экран
			VFlipper.setInAnimation(animationFlipInBack);
			VFlipper.setOutAnimation(animationFlipOutBack);
			Intent intent = new Intent();

			switch (reg_view_number) {
			// On the first screen, Back ends the activity and returns RESULT_OK with res "cancel".
			case 0:
				// Выход из активити
				intent.putExtra("res", "cancel");
				// setResult has to come before finish so the caller receives the result.
				setResult(RESULT_OK, intent);
				hideSoftKeyboard(ozonActivity.this);
				finish();

				break;

			// Registration returns to sign-in.
			case 1:
				// Возврат на первый экран
				hideSoftKeyboard(ozonActivity.this);
				reg_view_number = 0;
				VFlipper.setDisplayedChild(0);
				mTitleTextView.setText(R.string.title_activity_ozon);
				break;

			// The cart also returns to sign-in rather than to registration, because both login
			// paths lead straight to the cart.
			case 2:
				// Возврат на первый экран
				hideSoftKeyboard(ozonActivity.this);
				reg_view_number = 0;
				VFlipper.setDisplayedChild(0);
				mTitleTextView.setText(R.string.title_activity_ozon);
				break;

			case 3:
				// Возврат к корзине
				hideSoftKeyboard(ozonActivity.this);
				reg_view_number = 2;
				VFlipper.setDisplayedChild(2);
				mTitleTextView.setText(R.string.txtOzonCart);
				break;

			case 4:
				// Возврат к выбору адреса
				hideSoftKeyboard(ozonActivity.this);
				reg_view_number = 3;
				VFlipper.setDisplayedChild(3);
				mTitleTextView.setText(R.string.txtOTitle);
				break;

			case 5:
				// Возврат к выбору способа оплаты
				hideSoftKeyboard(ozonActivity.this);
				reg_view_number = 4;
				VFlipper.setDisplayedChild(4);
				mTitleTextView.setText(R.string.txtOPaymentType);
				break;

			case 6:
				// Возврат к данным получателя
				hideSoftKeyboard(ozonActivity.this);
				reg_view_number = 5;
				VFlipper.setDisplayedChild(5);
				mTitleTextView.setText(R.string.txtOPaymentData);
				break;

			// Ends the activity with the same "cancel" result as screen 0, but does not hide the
			// keyboard first.
			case 7:
				// Выход из активити
				intent.putExtra("res", "cancel");
				setResult(RESULT_OK, intent);
				finish();

				break;
			}

			// Back is always reported as consumed, even when reg_view_number matches no case.
			supRetVal = true;

		} else {
			supRetVal = super.onKeyDown(keyCode, event);
		}

		return supRetVal;
	}

	/**
	 * Checks that login and password are non-empty and saves them into the shared user data and
	 * storage. It then checks whether the email is registered, which leads on to login and then to
	 * the cart or gift flow.
	 */
	public void OSignIn(View v) {
		// Обработчик action_button для входа (проверка входных данных)
		String login = "" + ((TextView) findViewById(R.id.txtOLogin)).getText();
		String pass = "" + ((EditText) findViewById(R.id.txtOPass)).getText();

		if (login.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.txtEnterLogin,
					Toast.LENGTH_LONG).show();
		} else if (pass.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.txtEnterPass,
					Toast.LENGTH_LONG).show();
		} else {
			JSONObject uData = userDataS.getUserData(); // Получение данных о
														// пользователе

			try {
				// The credentials are saved before the server has checked them, so a wrong
				// password stays stored until the next sign-in overwrites it.
				uData.put("ozon_email", login);
				uData.put("ozon_pass", pass);

				// writeUserData receives every profile field as raw key=value pairs joined by "&".
				// If any key is missing, getString throws, the write is skipped and the error is
				// logged.
				user_data.writeUserData(this,
						"user_name=" + uData.getString("user_name") + "&"
								+ "user_second_name="
								+ uData.getString("user_second_name") + "&"
								+ "user_birthday="
								+ uData.getString("user_birthday") + "&"
								+ "user_phone=" + uData.getString("user_phone")
								+ "&" + "uid=" + uData.getString("uid") + "&"
								+ "secret=" + uData.getString("secret") + "&"
								+ "ozon_email=" + uData.getString("ozon_email")
								+ "&" + "ozon_pass="
								+ uData.getString("ozon_pass"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Runs even when saving failed, because both exceptions are caught above.
			isAccounRegistered(login);
		}
	}

	/**
	 * Moves forward to the registration screen, child 1.
	 */
	public void OSignUpShow(View v) {
		// Показать окно регистрации
		hideSoftKeyboard(ozonActivity.this);
		VFlipper.setInAnimation(animationFlipIn);
		VFlipper.setOutAnimation(animationFlipOut);

		reg_view_number = 1;
		VFlipper.setDisplayedChild(1);
		mTitleTextView.setText(R.string.txtRegOzon);
	}

	/**
	 * Validates the email and password, then posts ozon_reg with the uid as partnerClientId. On
	 * "G01" it stores the new credentials and continues into the cart or gift flow, the same way
	 * login does.
	 */
	public void OSignUp(View v) {
		// Проверка данных перед регистрацией на ozon.ru

		String email = "" + ((EditText) findViewById(R.id.txtEmail)).getText();
		// Declared final so the completion listener can store the password after registration
		// succeeds.
		final String pass = ""
				+ ((EditText) findViewById(R.id.txtOPassU)).getText();

		if (email.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.txtEnterEmail,
					Toast.LENGTH_LONG).show();
		} else if (pass.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.txtEnterPass,
					Toast.LENGTH_LONG).show();
		} else {
			if (reqC.hasConnection(this)) {
				reqC req = new reqC(this);

				final JSONObject obj = userDataS.getUserData(); // Получение
																// данных о
																// пользователе
				final String email_f = email;

				try {
					// reqC.execute takes, in order: "POST", an empty entry, the URL, the form
					// body, uid and secret. Every request in this activity uses this layout.
					String[] params = { "POST", "",
							VersionServer.getInstance().versionServer
									+ "ozon_reg?lang=ru",
							"partnerClientId=" + obj.getString("uid") + "&"
									+ "login=YOUR_API_LOGIN&"
									+ "password=YOUR_API_PASSWORD&" + "email="
									+ formValue(email) + "&" + "userAgent= &userIp= &"
									+ "clientPassword=" + formValue(pass),
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					// This second connection check only decides whether the completion listener is
					// attached.
					if (reqC.hasConnection(this)) {

						final Context activity = this;

						req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
							@Override
							public void setMyTaskComplete(String response) {
								Log.d("wini response ozon_reg", response);
								try {
									// This first block only saves the credentials on "G01". It is
									// a separate try from the navigation below, so a failed save
									// does not stop the flow.
									if (new JSONObject(response).getString("code").equals("G01")) {
										obj.put("ozon_email", email_f);
										obj.put("ozon_pass", pass);

										user_data.writeUserData(
												activity,
												"user_name="
														+ obj.getString("user_name")
														+ "&"
														+ "user_second_name="
														+ obj.getString("user_second_name")
														+ "&"
														+ "user_birthday="
														+ obj.getString("user_birthday")
														+ "&"
														+ "user_phone="
														+ obj.getString("user_phone")
														+ "&"
														+ "uid="
														+ obj.getString("uid")
														+ "&"
														+ "secret="
														+ obj.getString("secret")
														+ "&"
														+ "ozon_email="
														+ obj.getString("ozon_email")
														+ "&"
														+ "ozon_pass="
														+ obj.getString("ozon_pass"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								try {
									JSONObject obj_response = new JSONObject(
											response);

									String code = obj_response
											.getString("code");

									if (code.equals("G01")) {
										// The cartList extra decides the next step: "true" opens
										// the cart directly; any other value first looks up the
										// gift through getShopId.
										if (getIntent().getStringExtra("cartList")
												.equals("true")) {
											getGiftsCart();
										} else {
											getShopId();
										}
									} else {
										// Any other code shows the server's msg and leaves the
										// user on the registration screen.
										Toast.makeText(
												getApplicationContext(),
												obj_response.getString("msg"),
												Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts email_exist with the encoded email. "G01" continues to login with the same email; any
	 * other code shows the not-registered message.
	 */
	public void isAccounRegistered(String email) {
		// Проверка на наличие зарегистрированного аккаунта
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			JSONObject obj = userDataS.getUserData(); // Получение данных о
														// пользователе
			final String email_f = email;

			try {
				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "email_exist?lang=ru",
						"login=YOUR_API_LOGIN&password=YOUR_API_PASSWORD&email="
								+ formValue(email), obj.getString("uid"),
						obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response email_exist", response);
						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							if (code.equals("G01")) {
								login(email_f);
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.txtLoginNotRegistered,
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Re-reads the password from the sign-in field and posts ozon_login with the encoded login,
	 * the password and the uid. On "G01" it branches on cartList exactly as OSignUp does.
	 */
	public void login(String email) {
		// Авторизация пользователя
		final String pass = ""
				+ ((TextView) findViewById(R.id.txtOPass)).getText();
		final String login = email;

		if (pass.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.txtEnterPass,
					Toast.LENGTH_LONG).show();
		} else {
			if (reqC.hasConnection(this)) {
				reqC req = new reqC(this);

				final JSONObject obj = userDataS.getUserData(); // Получение
																// данных о
																// пользователе
				try {
					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "ozon_login",
							"login=YOUR_API_LOGIN&password=YOUR_API_PASSWORD&clientLogin="
									+ formValue(login) + "&clientPassword=" + formValue(pass)
									+ "&partnerClientId=" + obj.getString("uid"),
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response ozon_login", response);
							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								// Only "G01" continues; the user otherwise stays on sign-in with
								// the server's msg.
								if (code.equals("G01")) {
									if (getIntent().getStringExtra("cartList")
											.equals("true")) {
										getGiftsCart();
									} else {
										getShopId();
									}

								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds one unit of the given item by posting add_to_cart, then opens the cart on success.
	 */
	public void addGiftToCart(String oid) {
		// Добавление товара в корзину
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				// A quantity of 1 is fixed here; for oid "777" the body becomes "cartItems=777:1".
				// fillCart later overwrites cart_items with the server's full cart.
				cart_items = oid + ":1";

				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "add_to_cart?lang=ru",
						"cartItems=" + cart_items, obj.getString("uid"),
						obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response add_to_cart", response);
						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							// Success opens the cart screen, which fetches the updated cart.
							if (code.equals("G01")) {
								getGiftsCart();
							} else {
								Toast.makeText(getApplicationContext(),
										obj_response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Switches to the cart screen, child 2, before requesting data, so the screen shows old or
	 * empty content until cart_get answers.
	 */
	public void getGiftsCart() {
		// Получить корзину товаров
		hideSoftKeyboard(ozonActivity.this);
		VFlipper.setInAnimation(animationFlipIn);
		VFlipper.setOutAnimation(animationFlipOut);

		reg_view_number = 2;
		VFlipper.setDisplayedChild(2);
		mTitleTextView.setText(R.string.txtOzonCart);

		getCart();
	}

	/**
	 * Posts return_shop with the intent's gid extra. It adds the first returned entry to the cart,
	 * or goes straight to the cart when the body is empty.
	 */
	public void getShopId() {
		// Получить данные подарочного товара по gid
		if (reqC.hasConnection(this)) {
			final String gid = getIntent().getStringExtra("gid");
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				String[] params = { "POST", "",
						VersionServer.getInstance().versionServer
								+ "return_shop?lang=ru", "gid=" + gid,
						obj.getString("uid"), obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.i("wini response return_shop", response);

						// An empty body means there is nothing to add, so the cart opens as it is.
						if (response.length() <= 0) {
							getGiftsCart();
						} else {
							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									JSONArray shops = obj_response
											.getJSONArray("params");

									// Only the first entry is used; an empty params array leaves
									// the user on the current screen with no message.
									if (shops.length() > 0) {
										// Добавить товар в корзину
										lastGiftData = shops.getJSONObject(0);

										addGiftToCart(lastGiftData
												.getString("id"));
									}
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								// A body that is not valid JSON is logged in full for diagnosis.
								Log.i("MyApp", "response - " + response);
								e.printStackTrace();
							}
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Posts cart_get with the literal body "empty", stores the response in cartData and redraws
	 * the cart through fillCart.
	 */
	public void getCart() {
		// Получение данных о корзине
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "cart_get?lang=ru", "empty",
						obj.getString("uid"), obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response cart_get", response);
						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							if (code.equals("G01")) {
								cartData = obj_response;

								fillCart();
							} else {
								Toast.makeText(getApplicationContext(),
										obj_response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Shows totals from CartSummary, rebuilds cart_items, replaces the cart fragment with one
	 * built from the new data, and warns about unavailable items listed in ProposalCartItems.
	 */
	public void fillCart() {
		String discount, total, toPay;

		// Обработчик ответа заполнения корзины

		try {
			// Cleared first, so an empty cart leaves cart_items as "" for createOrder.
			cart_items = "";
			// Проверка на отсутствие ключа CartItems или на наличие значения
			// null
			if (!cartData.getJSONObject("params").has("CartItems")
					|| cartData.getJSONObject("params").isNull("CartItems")) {
				// Тогда устанавливать стандартные значения
				discount = String.format(getString(R.string.txtDiscount), "0");
				total = String.format(getString(R.string.txtTotalSum), "0");
				toPay = String.format(getString(R.string.txtTotal), "0");
			} else {
				// The sums are shown as the server's strings, formatted into the resource
				// templates without any conversion.
				discount = String.format(getString(R.string.txtDiscount),
						cartData.getJSONObject("params")
								.getJSONObject("CartSummary")
								.getString("Discount"));

				total = String.format(getString(R.string.txtTotalSum),
						cartData.getJSONObject("params")
								.getJSONObject("CartSummary")
								.getString("FullSum"));

				toPay = String.format(getString(R.string.txtTotal),
						cartData.getJSONObject("params")
								.getJSONObject("CartSummary").getString("Sum"));

				JSONObject gift;
				int c = cartData.getJSONObject("params")
						.getJSONArray("CartItems").length();

				// For CartItems [{ItemId 10, Quantity 2}, {ItemId 11, Quantity 1}], this loop
				// builds "10:2,11:1".
				for (int i = 0; i < c; i++) {
					gift = cartData.getJSONObject("params")
							.getJSONArray("CartItems").getJSONObject(i);

					// The first pair gets no leading comma, so the string never starts with a
					// separator.
					if (i == 0) {
						cart_items = gift.getString("ItemId") + ":"
								+ gift.getString("Quantity");
					} else {
						cart_items += ","
								+ gift.getString("ItemId")
								+ ":"
								+ gift.getString("Quantity");
					}
				}
			}

			((TextView) findViewById(R.id.txtDiscount)).setText(discount);
			((TextView) findViewById(R.id.txtTotal)).setText(total);
			((TextView) findViewById(R.id.txtTotalSum)).setText(toPay);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The old fragment is removed before a new one is added to the same container, so the
		// items do not show twice after a refresh.
		if (cart_fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.remove(cart_fragment).commit();
		}

		Bundle bundle = new Bundle();
		// The fragment receives the whole cart response as a JSON string under "data".
		bundle.putString("data", cartData.toString());

		// The fragment's views are rebuilt, so a pending delete index no longer applies.
		dell_item_id = -1;
		cart_fragment = new cartItemsFragment();
		cart_fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.frmCartContent, cart_fragment).commit();

		// Names from ProposalCartItems are joined, each followed by a newline; the dialog appears
		// only when at least one name exists.
		try {
			JSONArray jSONProposalCartItems = cartData.getJSONObject("params")
					.getJSONArray("ProposalCartItems");

			String items = "";
			for (int i = 0; i < jSONProposalCartItems.length(); i++) {
				items += jSONProposalCartItems.getJSONObject(i).getString(
						"Name") + "\n";
			}

			if (items.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Корзина")
						.setMessage(
								"Внимание! Данные товары отсутствуют на складе: \n"
										+ items)
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(true)
						.setNegativeButton("Ок",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			// Отсутствие списка недоступных товаров не считается ошибкой
		}
	}

	/**
	 * Required by cartItemsFragment.OnFragmentInteractionListener; events from the fragment are
	 * ignored.
	 */
	@Override
	public void onFragmentInteraction(String id) {
	}

	/**
	 * Asks for confirmation before deleting. OK calls dellGift; Cancel closes the dialog and
	 * leaves dell_item_id set.
	 */
	public void dellCartGift(View v) {
		// dellGift uses this view id directly as the position in cartData's CartItems array.
		dell_item_id = v.getId();

		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle("VOLO");
		myAlertDialog.setMessage(R.string.dell_gift);

		myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				dellGift();
			}
		});

		myAlertDialog.setNegativeButton(R.string.dellCancelBtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {}
				});
		myAlertDialog.show();
	}
	
	/**
	 * Looks up the ItemId at position dell_item_id and posts del_from_cart. On "G01" it fetches
	 * the cart again so fillCart redraws it.
	 */
	public void dellGift() {
		// Удаление товара из корзины
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				// A position outside CartItems throws JSONException, which is logged, and no
				// request is sent.
				String gid = cartData.getJSONObject("params")
						.getJSONArray("CartItems").getJSONObject(dell_item_id)
						.getString("ItemId");

				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "del_from_cart?lang=ru", "cartItems=" + gid,
						obj.getString("uid"), obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response del_from_cart", response);
						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							if (code.equals("G01")) {
								// The cart is refetched rather than edited locally, so totals and
								// cart_items come from the server.
								getCart();
							} else {
								Toast.makeText(getApplicationContext(),
										obj_response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * First checkout step: posts checkout_start, keeps OrderGuid as orderId and continues with
	 * checkout_favourites_get.
	 */
	public void createOrder(View v) {
		// Создание заказа 1 этап
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "checkout_start?lang=ru", "empty",
						obj.getString("uid"), obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response checkout_start", response);

						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							if (code.equals("G01")) {
								// Every later checkout request sends this value as guidValue.
								orderId = obj_response.getJSONObject("params")
										.getString("OrderGuid");

								checkout_favourites_get(orderId);
							} else {
								Toast.makeText(getApplicationContext(),
										obj_response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Posts checkout_favourites_get for the given order. Only the response code is used; on "G01"
	 * it moves on to the address data.
	 */
	public void checkout_favourites_get(String order) {
		// Обработка выбора оформления заказа
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "checkout_favourites_get?lang=ru",
						"guidValue=" + order, obj.getString("uid"),
						obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response checkout_favourites_get",
								response);

						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							if (code.equals("G01")) {
								delivery_addresses_get();
							} else {
								Toast.makeText(getApplicationContext(),
										obj_response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Sends the orderId field rather than a parameter. On "G01" it stores addressData, fills the
	 * region spinner, then shows screen 3.
	 */
	public void delivery_addresses_get() {
		// Получение данных об адресах
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			try {
				String[] params = {
						"POST",
						"",
						VersionServer.getInstance().versionServer
								+ "delivery_addresses_get?lang=ru",
						"guidValue=" + orderId, obj.getString("uid"),
						obj.getString("secret") };
				req.execute(params);

				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response delivery_addresses_get", response);

						try {
							JSONObject obj_response = new JSONObject(response);

							String code = obj_response.getString("code");

							if (code.equals("G01")) {
								addressData = obj_response;

								// The spinner is filled before the screen is switched, so the
								// regions are in place when the page slides in.
								fillAddress();
								selectAddress();
							} else {
								Toast.makeText(getApplicationContext(),
										obj_response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Moves forward to the address and delivery screen, child 3.
	 */
	public void selectAddress() {
		// Переход к выбору адреса
		hideSoftKeyboard(ozonActivity.this);
		VFlipper.setInAnimation(animationFlipIn);
		VFlipper.setOutAnimation(animationFlipOut);

		reg_view_number = 3;
		VFlipper.setDisplayedChild(3);
		mTitleTextView.setText(R.string.txtOTitle);
	}

	/**
	 * Fills the region spinner from AreaGroupCollection names. Selecting a region stores its
	 * position and refills the cities.
	 */
	public void fillAddress() {
		// Заполнение списка адресов
		JSONArray arr;
		int i;

		try {
			arr = addressData.getJSONObject("params").getJSONArray(
					"AreaGroupCollection");

			int count = arr.length();

			// Sized from the response, for example 4 groups give 4 labels; on a JSON error the
			// previous array stays.
			regionArr = new String[count];

			for (i = 0; i < count; i++) {
				regionArr[i] = arr.getJSONObject(i).getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, regionArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sOAddress);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		// The chain region → city → delivery variants is driven only by these selection callbacks;
		// nothing else calls fillCity.
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				regionID = position;

				// Position 3 switches the label to the country title; every other position uses
				// the city title.
				if (regionID == 3) {
					((TextView) findViewById(R.id.txtCityName))
							.setText(R.string.txtOCountryTitle);
				} else {
					((TextView) findViewById(R.id.txtCityName))
							.setText(R.string.txtOCityTitle);
				}

				// Each region change builds a new city adapter, which leads to a new city
				// selection and a new delivery request.
				fillCity();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Lists the AddressCollection names under the chosen region. Selecting a city stores areaId
	 * and requests delivery variants.
	 */
	public void fillCity() {
		// Заносим города
		JSONArray arr;
		int i;

		try {
			// regionID must already hold a valid position; an out-of-range value throws, is
			// logged, and leaves the previous cityArr.
			arr = addressData.getJSONObject("params")
					.getJSONArray("AreaGroupCollection").getJSONObject(regionID)
					.getJSONObject("AreaAddressCollection")
					.getJSONArray("AddressCollection");

			int count = arr.length();

			cityArr = new String[count];

			for (i = 0; i < count; i++) {
				cityArr[i] = arr.getJSONObject(i).getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cityArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sCity);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				areaId = position;

				// Each city selection posts a fresh delivery_variants_get request.
				getDeliveryVariants();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Stores the chosen city's AreaId in area_id and posts delivery_variants_get. On "G01" it
	 * shows and fills the delivery block; otherwise it hides the block and toasts the msg.
	 */
	public void getDeliveryVariants() {
		// Получение вариантов доставки в зависимости от выбранного региона
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе
			if (regionID < 0 || areaId < 0) {

			} else {
				try {
					// regionID and areaId are positions, so this walks the same path that fillCity
					// listed to turn the city position into the server's AreaId string.
					String areaIdStr = addressData.getJSONObject("params")
							.getJSONArray("AreaGroupCollection")
							.getJSONObject(regionID)
							.getJSONObject("AreaAddressCollection")
							.getJSONArray("AddressCollection")
							.getJSONObject(areaId).getString("AreaId");
					// openPayment and addOData send area_id later, so it must be set here first.
					area_id = areaIdStr;

					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "delivery_variants_get?lang=ru",
							"addressId=" + 0 + "&guidValue=" + orderId
									+ "&areaId=" + areaIdStr, obj.getString("uid"),
							obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response delivery_variants_get",
									response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									// Kept for fillDeliveryType, fillDeliveryPoints and addDesc,
									// which all index into it.
									deliveryData = obj_response;

                                    ((RelativeLayout) findViewById(R.id.frmDeliveryType)).setVisibility(View.VISIBLE);

                                    fillDeliveryType();
								} else {
                                    ((RelativeLayout) findViewById(R.id.frmDeliveryType)).setVisibility(View.INVISIBLE);

									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Fills the delivery-group spinner from DeliveryGroupName. Selecting a group stores
	 * deliveryGroupId and refills the points.
	 */
	public void fillDeliveryType() {
		// Получение вариантов доставки в зависимости от региона
		JSONArray arr;
		int i;

		try {
			arr = deliveryData.getJSONObject("params")
					.getJSONObject("DeliveryModel")
					.getJSONArray("DeliveryGroups");

			int count = arr.length();

			deliveryArr = new String[count];

			for (i = 0; i < count; i++) {
				deliveryArr[i] = arr.getJSONObject(i).getString(
						"DeliveryGroupName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, deliveryArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sDeliveryType);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				deliveryGroupId = position;

				fillDeliveryPoints();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Lists either the pickup points of the group's first Delivery entry, when it has any, or the
	 * group's Delivery entries themselves. Selecting one stores deliveryItemId and updates the
	 * description.
	 */
	public void fillDeliveryPoints() {
		// Получение вариантов доставки и пунктов выдачи в зависимости от выбранной группы доставки
		JSONArray arr;
		int i;

		try {
			// isNull is true both for an absent key and for JSON null. For example, a first entry
			// with DeliveryPoints [A, B] lists A and B, even when the group holds several Delivery
			// entries.
			if (!deliveryData.getJSONObject("params")
					.getJSONObject("DeliveryModel")
					.getJSONArray("DeliveryGroups").getJSONObject(deliveryGroupId)
					.getJSONArray("Delivery").getJSONObject(0).isNull("DeliveryPoints")) {
				// Если у первого варианта есть пункты выдачи, берём их
				arr = deliveryData.getJSONObject("params")
						.getJSONObject("DeliveryModel")
						.getJSONArray("DeliveryGroups").getJSONObject(deliveryGroupId)
						.getJSONArray("Delivery").getJSONObject(0)
						.getJSONArray("DeliveryPoints");
			} else {
				arr = deliveryData.getJSONObject("params")
						.getJSONObject("DeliveryModel")
						.getJSONArray("DeliveryGroups").getJSONObject(deliveryGroupId)
						.getJSONArray("Delivery");
			}

			int count = arr.length();

			deliveryPoints = new String[count];

			for (i = 0; i < count; i++) {
				deliveryPoints[i] = arr.getJSONObject(i).getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, deliveryPoints);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sDeliveryPoint);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				deliveryItemId = position;

				addDesc();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Repeats fillDeliveryPoints' choice of list, so deliveryItemId indexes the same array the
	 * spinner shows; change both together. It then takes the ids and builds an HTML summary.
	 */
	public void addDesc() {
		// Вывод информации о выбранных услугах
		JSONArray arr;
		String addr, descTxt;

		try {
			if (!deliveryData.getJSONObject("params")
					.getJSONObject("DeliveryModel")
					.getJSONArray("DeliveryGroups").getJSONObject(deliveryGroupId)
					.getJSONArray("Delivery").getJSONObject(0).isNull("DeliveryPoints")) {
				// Если у первого варианта есть пункты выдачи, берём их
				arr = deliveryData.getJSONObject("params")
						.getJSONObject("DeliveryModel")
						.getJSONArray("DeliveryGroups").getJSONObject(deliveryGroupId)
						.getJSONArray("Delivery").getJSONObject(0)
						.getJSONArray("DeliveryPoints");
			} else {
				arr = deliveryData.getJSONObject("params")
						.getJSONObject("DeliveryModel")
						.getJSONArray("DeliveryGroups").getJSONObject(deliveryGroupId)
						.getJSONArray("Delivery");
			}

			// Both points and variants must carry these keys; if either is missing, the
			// JSONException leaves the earlier ids and text in place.
			delivery_id = arr.getJSONObject(deliveryItemId).getString(
					"DeliveryVariantId");
			address_id = arr.getJSONObject(deliveryItemId).getString(
					"DeliveryPointAddressId");

			addr = "";

			// Address and Description are optional; each adds a line only when its key exists.
			if (arr.getJSONObject(deliveryItemId).has("Address")) {
				addr = "Адрес: "
						+ arr.getJSONObject(deliveryItemId).getString("Address")
						+ "<br />";
			}

			descTxt = "";

			if (arr.getJSONObject(deliveryItemId).has("Description")) {
				descTxt = arr.getJSONObject(deliveryItemId).getString(
						"Description")
						+ "<br />";
			}

			String desc = addr
					+ descTxt
					+ "<br />Стоимость доставки: <b>"
					+ arr.getJSONObject(deliveryItemId).getString("DeliverySumm")
					+ "</b><br />Стоимость заказа: <b>"
					+ arr.getJSONObject(deliveryItemId).getString("ItemSumm")
					+ "</b><br />Общая стоимость: <b>"
					+ arr.getJSONObject(deliveryItemId).getString("FullOrderSumm")
					+ "</b>";

			// The built string holds <br /> and <b> tags, so it is rendered as HTML rather than
			// shown as plain text.
			Spanned spannedText = Html.fromHtml(desc);
			((TextView) findViewById(R.id.txtDData)).setText(spannedText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts payments_variants_get with the address, area and delivery variant chosen on screen 3.
	 * On "G01" it stores paymentData, fills the payment spinner and moves to screen 4.
	 */
	public void openPayment(View v) {
		// Получение вариантов оплаты
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе

			if (regionID < 0 || areaId < 0) {

			} else {
				try {
					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "payments_variants_get?lang=ru",
							"addressId=" + address_id + "&guidValue=" + orderId
									+ "&areaId=" + area_id
									+ "&deliveryVariantId=" + delivery_id,
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response payments_variants_get",
									response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									paymentData = obj_response;

									fillPayment();
									showPaymentTypes();
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves forward to the payment-type screen, child 4.
	 */
	public void showPaymentTypes() {
		// Переход к выбору способа оплаты
		hideSoftKeyboard(ozonActivity.this);
		VFlipper.setInAnimation(animationFlipIn);
		VFlipper.setOutAnimation(animationFlipOut);

		reg_view_number = 4;
		VFlipper.setDisplayedChild(4);
		mTitleTextView.setText(R.string.txtOPaymentType);
	}

	/**
	 * Fills the payment-group spinner from GroupName. Selecting a group stores its position and
	 * refills the payment types.
	 */
	public void fillPayment() {
		// Заполнение вариантов оплаты
		JSONArray arr;
		int i;

		try {
			arr = paymentData.getJSONObject("params")
					.getJSONObject("PaymentModel")
					.getJSONArray("PaymentGroups");

			int count = arr.length();

			mainPaymentTypes = new String[count];

			for (i = 0; i < count; i++) {
				mainPaymentTypes[i] = arr.getJSONObject(i).getString(
						"GroupName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mainPaymentTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sPaymentType);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mainPaymentTypesID = position;

				fillPaymentGroups();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Lists the PaymentTypes names of the group at mainPaymentTypesID. Selecting one stores its
	 * position and shows its description.
	 */
	public void fillPaymentGroups() {
		// Заполнение значений оплат
		JSONArray arr;
		int i;

		try {
			arr = paymentData.getJSONObject("params")
					.getJSONObject("PaymentModel").getJSONArray("PaymentGroups")
					.getJSONObject(mainPaymentTypesID)
					.getJSONArray("PaymentTypes");

			int count = arr.length();

			paymentTypes = new String[count];

			for (i = 0; i < count; i++) {
				paymentTypes[i] = arr.getJSONObject(i).getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, paymentTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sSubTypePayment);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mainPaymentSubTypesID = position;

				addPaimentDesc();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Resolves the chosen payment entry, saves its PaymentTypeId and shows AdditionalInfo followed
	 * by the three sums as HTML.
	 */
	public void addPaimentDesc() {
		// Обработка выбранного значения оплат
		JSONObject pData;

		try {
			pData = paymentData.getJSONObject("params")
					.getJSONObject("PaymentModel").getJSONArray("PaymentGroups")
					.getJSONObject(mainPaymentTypesID)
					.getJSONArray("PaymentTypes")
					.getJSONObject(mainPaymentSubTypesID);

			payment_type_id = pData.getString("PaymentTypeId");
			// AdditionalInfo is placed first and passed through Html.fromHtml, so any markup it
			// contains is rendered.
			String desc = pData.getString("AdditionalInfo");

			desc += "<br /><br />Стоимость доставки: <b>"
					+ pData.getString("DeliverySumm") + "</b>"
					+ "<br />Стоимость заказа: <b>" + pData.getString("ItemSumm")
					+ "</b><br />Общая стоимость: <b>"
					+ pData.getString("FullOrderSumm") + "</b>";

			Spanned spannedText = Html.fromHtml(desc);

			((TextView) findViewById(R.id.txtPaymentDesc)).setText(spannedText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts order_parameters_get_for_collect with the chosen delivery and payment. On "G01" it
	 * stores orderUserData and opens the recipient screen through fillUserData.
	 */
	public void addOData(View v) {
		// Переход на пятый шаг оплаты
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе

			if (regionID < 0 || areaId < 0) {

			} else {
				try {
					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "order_parameters_get_for_collect?lang=ru",
							"addressId=" + address_id + "&guidValue=" + orderId
									+ "&areaId=" + area_id
									+ "&deliveryVariantId=" + delivery_id
									+ "&paymentTypeId=" + payment_type_id,
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response order_parameters_get_for_collect",
									response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									orderUserData = obj_response;

									fillUserData();
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Prefills the recipient fields from ClientOrderInfo and then moves to screen 5. The switch is
	 * inside the try, so a missing key leaves the user on the payment screen.
	 */
	public void fillUserData() {
		// Функция заполнения пятого шага оплаты
		try {
			((EditText) findViewById(R.id.txtOOSName)).setText(orderUserData
					.getJSONObject("params").getJSONObject("ClientOrderInfo")
					.getString("LastName"));

			((EditText) findViewById(R.id.txtOOName)).setText(orderUserData
					.getJSONObject("params").getJSONObject("ClientOrderInfo")
					.getString("FirstName"));

			// Without a Region this stays " ". For example, Country "X" gives "Регион: X ", while
			// Region "Y" gives "Регион: X, Y".
			String region = " ";

			if (!orderUserData.getJSONObject("params")
					.getJSONObject("ClientOrderInfo").isNull("Region")) {
				region = ", "
						+ orderUserData.getJSONObject("params")
								.getJSONObject("ClientOrderInfo")
								.getString("Region");
			}
			((TextView) findViewById(R.id.txtOAddress)).setText("Регион: "
					+ orderUserData.getJSONObject("params")
							.getJSONObject("ClientOrderInfo")
							.getString("Country") + region);

			((TextView) findViewById(R.id.txtOCity)).setText("Город: "
					+ orderUserData.getJSONObject("params")
							.getJSONObject("ClientOrderInfo").getString("City"));

			((EditText) findViewById(R.id.txtOAddressText))
					.setText(orderUserData.getJSONObject("params")
							.getJSONObject("ClientOrderInfo")
							.getString("AddressTail"));

			hideSoftKeyboard(ozonActivity.this);
			VFlipper.setInAnimation(animationFlipIn);
			VFlipper.setOutAnimation(animationFlipOut);

			reg_view_number = 5;
			VFlipper.setDisplayedChild(5);
			mTitleTextView.setText(R.string.txtOPaymentData);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts order_parameters_save with the edited address, comment and zip plus country, region
	 * and city from orderUserData. On "G01" it adopts the returned address id and loads the
	 * delivery choices.
	 */
	public void saveOrder(View v) {
		// Сохранение заказа
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе

			if (regionID < 0 || areaId < 0) {

			} else {
				try {

					// The appended space means an empty field is still sent. For example, "Main St
					// 1" becomes "Main St 1 ", which encodes to "Main+St+1+", and an empty field
					// becomes "+".
					String address = ((EditText) findViewById(R.id.txtOAddressText))
							.getText() + " ";
					String comments = ((EditText) findViewById(R.id.txtOComments))
							.getText() + " ";
					String zip = ((EditText) findViewById(R.id.txtZip))
							.getText() + " ";

					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "order_parameters_save?lang=ru",
							"addressId=" + address_id
									+ "&guidValue=" + orderId
									+ "&areaId=" + area_id
									+ "&deliveryVariantId=" + delivery_id
									+ "&paymentTypeId=" + payment_type_id
									+ "&comment=" + formValue(comments)
									+ "&country="
									+ formValue(orderUserData.getJSONObject("params")
											.getJSONObject("ClientOrderInfo")
											.getString("Country"))
									+ "&addressTail=" + formValue(address)
									+ "&region="
									+ formValue((orderUserData.getJSONObject("params")
											.getJSONObject("ClientOrderInfo").isNull("Region") ? ""
											: orderUserData.getJSONObject("params")
											.getJSONObject("ClientOrderInfo")
											.getString("Region")) + " ")
									+ "&addressId=" + address_id
									+ "&city="
									+ formValue(orderUserData.getJSONObject("params")
											.getJSONObject("ClientOrderInfo")
											.getString("City"))
									+ "&district= &metroId=0&zipCode=" + formValue(zip),
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response", response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									// The server's new address id replaces the one from addDesc
									// and is sent by confirfOrder and createOrder.
									address_id = obj_response.getJSONObject(
											"params").getString("NewAddressId");

									get_deliveryMethod();
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

		}
	}// saveOrder

	/**
	 * Tests this activity's focus but hides through the passed activity's focused window; every
	 * call passes this activity. With nothing focused there is no keyboard to hide.
	 */
	public void hideSoftKeyboard(Activity activity) {
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Posts delivery_choices_get with the literal body "empty". On "G01" it stores
	 * deliveryMethodData and shows screen 6.
	 */
	public void get_deliveryMethod() {
		// Получение способов получения покупки
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе

			if (regionID < 0 || areaId < 0) {

			} else {
				try {
					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "delivery_choices_get?lang=ru",
							"empty", obj.getString("uid"),
							obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response delivery_choices_get",
									response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									deliveryMethodData = obj_response;

									show_deliveryMethod();
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Moves to screen 6 first, then fills the spinner from DeliveryChoices names. Selecting a
	 * choice stores its position and resolves its id.
	 */
	public void show_deliveryMethod() {
		hideSoftKeyboard(ozonActivity.this);
		VFlipper.setInAnimation(animationFlipIn);
		VFlipper.setOutAnimation(animationFlipOut);

		reg_view_number = 6;
		VFlipper.setDisplayedChild(6);
		// Screen 6 keeps the same title as screen 5.
		mTitleTextView.setText(R.string.txtOPaymentData);

		// Заполняем поле выбора способа получения покупки
		JSONArray arr;
		int i;

		try {
			arr = deliveryMethodData.getJSONObject("params").getJSONArray(
					"DeliveryChoices");

			int count = arr.length();

			dMethodArr = new String[count];

			for (i = 0; i < count; i++) {
				dMethodArr[i] = arr.getJSONObject(i).getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dMethodArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.sDeliveryMethod);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				dMethodID = position;

				// This calls the no-argument overload, which only records the choice id; the View
				// overload is the one that posts to the server.
				saveOrder();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Turns dMethodID into the DeliveryChoiceId that confirfOrder and createOrder send; on a JSON
	 * error the previous id is kept.
	 */
	public void saveOrder() {
		// Выбор способа доставки
		try {
			deliveryMethodData_id = deliveryMethodData.getJSONObject("params")
					.getJSONArray("DeliveryChoices").getJSONObject(dMethodID)
					.getString("DeliveryChoiceId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts order_parameters_check with all chosen ids and clientAccountSum=0; only on "G01" does
	 * createOrder send the final request.
	 */
	public void confirfOrder(View v) {
		// Проверка параметров заказа
		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе

			if (regionID < 0 || areaId < 0) {

			} else {
				try {
					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "order_parameters_check?lang=ru",
							"addressId=" + address_id
									+ "&clientAccountSum=0"
									+ "&guidValue=" + orderId
									+ "&deliveryVariantId=" + delivery_id
									+ "&paymentTypeId=" + payment_type_id
									+ "&deliveryChoiceId="
									+ deliveryMethodData_id,
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response order_parameters_check",
									response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									createOrder();
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Final step: posts order_create with the chosen ids, the stored email, the comment and
	 * cart_items. On "G01" it toasts and finishes the activity.
	 */
	public void createOrder() {
		// Заказ товара

		if (reqC.hasConnection(this)) {
			reqC req = new reqC(this);

			final JSONObject obj = userDataS.getUserData(); // Получение данных
															// о пользователе

			if (regionID < 0 || areaId < 0) {

			} else {
				try {
					// Read again from the field, so any edit made after saveOrder(View) is
					// included here.
					String comments = ((EditText) findViewById(R.id.txtOComments))
							.getText() + " ";

					String[] params = {
							"POST",
							"",
							VersionServer.getInstance().versionServer
									+ "order_create?lang=ru",
							"addressId=" + address_id
									+ "&clientAccountSum=0"
									+ "&guidValue=" + orderId
									+ "&deliveryVariantId=" + delivery_id
									+ "&paymentTypeId=" + payment_type_id
									+ "&deliveryChoiceId="
									+ deliveryMethodData_id + "&email="
									+ formValue(obj.getString("ozon_email")) + "&comment="
									+ formValue(comments) + "&metroId=0&cartItems="
									+ cart_items + "&gid= &cid= ",
							obj.getString("uid"), obj.getString("secret") };
					req.execute(params);

					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						@Override
						public void setMyTaskComplete(String response) {
							Log.d("wini response", response);

							try {
								JSONObject obj_response = new JSONObject(
										response);

								String code = obj_response.getString("code");

								if (code.equals("G01")) {
									Toast.makeText(getApplicationContext(),
											"Товар заказан", Toast.LENGTH_LONG)
											.show();

									// The caller receives res "cancel" here too, the same value as
									// when leaving with Back, so the result extra does not tell a
									// placed order from a cancelled one.
									Intent intent = new Intent();
									intent.putExtra("res", "cancel");
									setResult(RESULT_OK, intent);
									hideSoftKeyboard(ozonActivity.this);
									finish();
								} else {
									Toast.makeText(getApplicationContext(),
											obj_response.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}// class
