/*
 * Builds the settings screen in code and wires each control straight to SharedPreferences, while
 * an OrbitRenderer draws a live preview into a SurfaceView and a FoldSensor feeds it. The preview
 * runs only while the activity is resumed and the surface has a size; restart() checks both flags,
 * and the lifecycle and surface callbacks flip them. The place can be chosen from a list, typed as
 * coordinates or fetched once from the network location provider. Each of these paths ends in
 * savePoint, which stores the point and refreshes the labels, the weather and the preview. The
 * activate button opens the system live-wallpaper picker and closes the task once this service is
 * the active wallpaper.
 */
package com.lorrotor.orbit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Settings screen with a live preview of the wallpaper and a button to activate it.
 */
public final class MainActivity extends Activity implements SurfaceHolder.Callback {
  /**
   * Request code shared by both picker intents in install(); onActivityResult ignores any other
   * code.
   */
  private static final int ACTIVATE_WALLPAPER = 41;
  private final int gold = Color.rgb(224,184,106), ink = Color.rgb(3,6,11), muted = Color.rgb(151,162,178), panel = Color.rgb(11,16,24);
  private SharedPreferences prefs; private OrbitRenderer renderer; private FoldSensor fold; private SurfaceView preview;
  /**
   * sw and sh hold the last size reported by surfaceChanged. ready is true between surfaceChanged
   * and surfaceDestroyed, and resumed is true between onResume and onPause; restart() needs both
   * before it starts drawing.
   */
  private int sw,sh; private boolean ready,resumed,activationPending; private LocationManager locationManager; private LocationListener locationListener;
  /**
   * Main-looper handler that runs the 20-second location timeout; cancelLocation removes that
   * callback from it.
   */
  private Handler main=new Handler(Looper.getMainLooper()); private Switch markerSwitch,focusSwitch; private TextView locationLabel,weatherLabel;

  private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
  /**
   * Rounds dp to the nearest pixel. For example, at density 2.75, 20 dp gives 55 + 0.5, which
   * truncates to 55 px.
   */
  private int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);}
  private TextView text(String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));t.setLetterSpacing(.015f);t.setPadding(0,dp(6),0,dp(6));return t;}
  /**
   * A stroke of 0 means no border, so a fully transparent stroke colour can't be asked for.
   */
  private GradientDrawable bg(int fill,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(20));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
  private Button button(String label,Runnable action){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(14);b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));b.setLetterSpacing(.035f);b.setTextColor(gold);b.setMinHeight(dp(52));b.setBackground(bg(Color.rgb(17,23,33),Color.rgb(69,59,43)));b.setOnClickListener(v->action.run());return b;}

  @Override public void onCreate(Bundle state){ super.onCreate(state); prefs=getSharedPreferences("orbit",MODE_PRIVATE); renderer=new OrbitRenderer(this); fold=new FoldSensor(this,renderer);
    LinearLayout root=column(); root.setBackgroundColor(ink); root.setPadding(dp(20),0,dp(20),0);
    // Keeps content clear of the status and navigation bars by turning the system insets into top
    // and bottom padding. The side padding stays at 20 dp.
    root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(dp(20),insets.getSystemWindowInsetTop(),dp(20),insets.getSystemWindowInsetBottom());return insets;});
    setContentView(root);
    // Brand header: logo and title.
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.nm_icon); logo.setContentDescription("Nullus Metus — Земля и NM"); head.addView(logo,new LinearLayout.LayoutParams(dp(52),dp(52)));
    TextView brand=text("  NM ORBIT",17,gold);brand.setLetterSpacing(.18f);head.addView(brand);root.addView(head);
    // At 600 dp or wider the screen gets two side-by-side panes, and the preview stretches to the
    // pane height. Narrower screens get one scrolling column with a 280 dp preview.
    boolean wide=getResources().getConfiguration().screenWidthDp>=600;
    LinearLayout body=new LinearLayout(this); body.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); if(wide)root.addView(body,new LinearLayout.LayoutParams(-1,0,1)); else { ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.addView(body); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); }
    LinearLayout left=column(); left.setPadding(0,dp(12),wide?dp(20):0,dp(16)); if(wide)body.addView(left,new LinearLayout.LayoutParams(0,-1,1)); else body.addView(left);
    TextView eyebrow=text("PRIVATE CELESTIAL EXPERIENCE",11,gold); eyebrow.setLetterSpacing(.19f); left.addView(eyebrow);
    TextView title=text("Земля. Живая. Ваша.",34,Color.WHITE); title.setTypeface(Typeface.create("serif",Typeface.NORMAL)); title.setLetterSpacing(.01f); left.addView(title);
    // Only this activity's SurfaceHolder.Callback methods start or stop the preview renderer,
    // based on this surface's lifetime.
    preview=new SurfaceView(this); preview.setContentDescription("Предпросмотр вращающейся Земли с реальным освещением"); preview.getHolder().addCallback(this); left.addView(preview,new LinearLayout.LayoutParams(-1,wide?0:dp(280),wide?1:0));
    left.addView(text("●  Солнце — по текущему UTC",13,gold)); left.addView(text("Настоящий день и ночь. Без интернета.",13,muted));

    LinearLayout panel=column(); panel.setPadding(dp(20),dp(14),dp(20),dp(20)); panel.setBackground(bg(this.panel,Color.rgb(67,56,39))); if(wide){ScrollView sv=new ScrollView(this);sv.addView(panel);body.addView(sv,new LinearLayout.LayoutParams(0,-1,1));} else body.addView(panel,new LinearLayout.LayoutParams(-1,-2));
    panel.addView(text("Ваша точка на планете",19,Color.WHITE));
    locationLabel=text("",13,muted); panel.addView(locationLabel);
    // weatherLabel must exist before refreshLocation and refreshWeather run, because both write to
    // it.
    weatherLabel=text("",15,gold); weatherLabel.setBackground(bg(Color.rgb(16,24,36),Color.rgb(88,72,44))); weatherLabel.setPadding(dp(14),dp(10),dp(14),dp(10)); panel.addView(weatherLabel,new LinearLayout.LayoutParams(-1,-2)); refreshLocation(); refreshWeather(false);
    panel.addView(button("Обновить погоду",()->refreshWeather(true))); panel.addView(button("Выбрать город",this::cities)); panel.addView(button("Ввести координаты",this::coordinates)); panel.addView(button("Определить моё положение",this::locate));
    // The marker and focus switches are kept in fields so that savePoint can tick them on screen
    // after it stores a new point.
    markerSwitch=toggle(panel,"Показать мою точку","showMarker",false);
    slider(panel,"Размер погоды · компактно — крупно","weatherScale",.7f,2.4f,1.45f); panel.addView(text("Размер меняется сразу в предпросмотре и сохраняется для заставки. Для погоды координаты выбранной точки передаются Open-Meteo.",12,muted));

    panel.addView(text("Небесная сцена",20,Color.WHITE)); toggle(panel,"Атмосфера","atmosphere",true); toggle(panel,"Ночные огни","lights",true); toggle(panel,"Звёзды","stars",true); toggle(panel,"Млечный Путь","milkyWay",true); toggle(panel,"Декоративные облака","clouds",false);
    panel.addView(text("Млечный Путь — художественная панорама. Облака не показывают текущую погоду.",12,muted));
    // This replaces the listener that toggle() installed. It still stores realRotation, and it
    // also resets realRotationEpoch to the moment of the change.
    toggle(panel,"Вращение по реальному времени","realRotation",false).setOnCheckedChangeListener((v,c)->prefs.edit().putBoolean("realRotation",c).putLong("realRotationEpoch",System.currentTimeMillis()).apply());
    panel.addView(text("Реальный режим: один солнечный оборот примерно за 24 часа. День и ночь рассчитываются по текущему времени; ползунок скорости и движение наклона действуют в декоративном режиме. В реальном режиме ваша точка может уйти за горизонт.",12,muted));
    slider(panel,"Скорость вращения","speed",0,1,.28f); slider(panel,"Масштаб Земли · вплотную до полного экрана","size",.42f,1.38f,.9f); slider(panel,"Свет на ночной стороне","night",0,.2f,.06f);
    panel.addView(text("Ось и точка обзора",20,Color.WHITE)); toggle(panel,"Автоматическое движение наклона","autoTilt",true); slider(panel,"Ручной наклон оси","tilt",-30,30,13.5f); slider(panel,"Амплитуда движения наклона","tiltAmplitude",0,18,7f); focusSwitch=toggle(panel,"Поднять мой город к верхней дуге","focusCity",false); panel.addView(text("Режим города мягко поворачивает глобус по широте, сохраняя вращение и реальное освещение.",12,muted));

    // The hint text is chosen once, at creation, from whether the fold sensor is available.
    panel.addView(text("Fold и энергия",20,Color.WHITE)); toggle(panel,"Реакция на складывание","fold",true); toggle(panel,"Кинематографичное закрытие Fold","foldTransition",true); panel.addView(text(fold.available()?"При закрытии внутренний экран плавно гаснет; на лицевом экране система создаёт новую сцену.":"Датчик угла недоступен. Композиция адаптируется к размеру экрана.",12,muted));
    toggle(panel,"Экономичный режим · 12 кадров/с","eco",false); panel.addView(text("Скрытые обои полностью останавливают отрисовку. Экономичный режим снижает частоту до 12 кадров/с, а системное энергосбережение — до 10 кадров/с.",12,muted));
    panel.addView(button("Проверить обновления",()->new UpdateService(this).check()));
    panel.addView(button("О приложении и источниках",()->new AlertDialog.Builder(this).setTitle("NM Orbit · 0.3.27").setMessage("Nullus Metus\n\nИдея и разработка — Mira Sander\n© Mira Sander, 2026 · Россия\n\nЖивые обои с расчётом положения Солнца NOAA/Meeus, управляемой осью, режимом города, погодной меткой точки и Fold-переходом.\n\nЗемля: NASA Blue Marble, Reto Stöckli / NASA GSFC. Ночные огни: NASA Earth Observatory, Black Marble 2016 — архивная карта, не прямой эфир. Млечный Путь — художественная панорама NM.\n\nНет рекламы и аналитики. Выбранная точка хранится на устройстве; для погоды её координаты передаются Open-Meteo по HTTPS. Сеть используется только для проверки, защищённой загрузки обновлений и обновления температуры выбранной точки не чаще одного раза в 3 часа.\n\nFold: переход зависит от датчика и поведения прошивки. Перенос обоев на внешний экран выполняет Android.\n\nИсточники и условия использования — в THIRD_PARTY_NOTICES.md проекта.").setPositiveButton("Понятно",null).show()));

    Button install=button("АКТИВИРОВАТЬ NM ORBIT",this::install); install.setTextColor(ink); install.setLetterSpacing(.11f); install.setBackground(bg(gold,Color.rgb(255,225,157)));
    LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,dp(60)); ip.topMargin=dp(12); ip.bottomMargin=dp(8); root.addView(install,ip);
  }

  /**
   * Creates a switch that starts from the stored value, or from def, and writes every change to
   * the same key at once.
   */
  private Switch toggle(LinearLayout p,String label,String key,boolean def){Switch s=new Switch(this);s.setText(label);s.setTextColor(Color.WHITE);s.setTextSize(14);s.setMinHeight(dp(48));s.setChecked(prefs.getBoolean(key,def));s.setOnCheckedChangeListener((v,c)->prefs.edit().putBoolean(key,c).apply());p.addView(s,new LinearLayout.LayoutParams(-1,-2));return s;}

  /**
   * Maps the stored float linearly onto a progress of 0 to 100. For tilt, the default 13.5 in
   * −30…30 gives (43.5/60)·100 = 72.5, which rounds to 73 and stores back as −30 + 60·73/100 =
   * 13.8. Only changes made by the user are written, so setProgress never overwrites the
   * preference.
   */
  private void slider(LinearLayout p,String label,String key,float min,float max,float def){p.addView(text(label,14,Color.WHITE));SeekBar b=new SeekBar(this);b.setContentDescription(label);b.setMax(100);b.setProgress(Math.round((prefs.getFloat(key,def)-min)/(max-min)*100));b.setMinimumHeight(dp(48));b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int v,boolean u){if(u)prefs.edit().putFloat(key,min+(max-min)*v/100).apply();}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});p.addView(b);}

  /**
   * Shows the stored place and its coordinates, falling back to the built-in sample point. The
   * weather line reads its text through WeatherService.label(prefs). The null check lets this run
   * before weatherLabel has been created.
   */
  private void refreshLocation(){locationLabel.setText(prefs.getString("place","Миасс · пример точки")+String.format(Locale.getDefault(),"  %.2f°, %.2f°",prefs.getFloat("latitude",55.05f),prefs.getFloat("longitude",60.1f)));if(weatherLabel!=null)weatherLabel.setText("◉  "+prefs.getString("place","Миасс")+"  ·  "+WeatherService.label(prefs));}
  /**
   * Shows a placeholder at once, then calls refreshLocation as the callback to redraw both labels.
   * A forced refresh always fetches and shows a toast; otherwise refreshIfNeeded decides whether
   * to fetch. The default coordinates here must match those in refreshLocation and coordinates().
   */
  private void refreshWeather(boolean force){if(weatherLabel!=null)weatherLabel.setText("◉  "+prefs.getString("place","Миасс")+"  ·  обновляем температуру…");WeatherService ws=new WeatherService(this);WeatherService.Callback done=this::refreshLocation;if(force)toast("Обновляем погоду…");if(force)ws.refresh(prefs.getFloat("latitude",55.05f),prefs.getFloat("longitude",60.1f),done);else ws.refreshIfNeeded(prefs.getFloat("latitude",55.05f),prefs.getFloat("longitude",60.1f),done);}

  /**
   * Each chosen point also turns on the marker and city focus and resets both rotation epochs.
   * Setting the switches fires their listeners, which write the same true values again. restart()
   * then stops the preview and starts it again if it can.
   */
  private void savePoint(String place,float lat,float lon){prefs.edit().putLong("realRotationEpoch",System.currentTimeMillis()).putLong("orbitEpoch",System.currentTimeMillis()).putFloat("latitude",lat).putFloat("longitude",lon).putString("place",place).putBoolean("showMarker",true).putBoolean("focusCity",true).apply();refreshLocation();refreshWeather(true);markerSwitch.setChecked(true);focusSwitch.setChecked(true);restart();}

  /**
   * names and coords are parallel arrays, so the index the dialog returns selects the matching
   * latitude and longitude pair.
   */
  private void cities(){final String[] names={"Миасс","Москва","Екатеринбург","Амстердам"};final float[][] coords={{55.05f,60.10f},{55.7558f,37.6173f},{56.8389f,60.6057f},{52.3676f,4.9041f}};new AlertDialog.Builder(this).setTitle("Выберите город").setItems(names,(d,i)->savePoint(names[i],coords[i][0],coords[i][1])).show();}

  /**
   * The save button gets its handler in the OnShowListener, so bad input leaves the dialog open
   * instead of closing it. A comma becomes a point, so "55,05" parses as 55.05. NaN, infinity and
   * values beyond ±90 or ±180 go to the same error shown on the latitude field.
   */
  private void coordinates(){LinearLayout l=column();l.setPadding(dp(24),dp(8),dp(24),0);final EditText lat=new EditText(this),lon=new EditText(this);lat.setHint("Широта −90…90");lon.setHint("Долгота −180…180");for(EditText e:new EditText[]{lat,lon}){e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);l.addView(e);}lat.setText(String.valueOf(prefs.getFloat("latitude",55.05f)));lon.setText(String.valueOf(prefs.getFloat("longitude",60.1f)));AlertDialog d=new AlertDialog.Builder(this).setTitle("Своя точка").setView(l).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{float a=Float.parseFloat(lat.getText().toString().replace(',','.')),o=Float.parseFloat(lon.getText().toString().replace(',','.'));if(!Float.isFinite(a)||!Float.isFinite(o)||Math.abs(a)>90||Math.abs(o)>180)throw new NumberFormatException();savePoint("Своя точка",a,o);d.dismiss();}catch(NumberFormatException e){lat.setError("Допустимы широта −90…90 и долгота −180…180");}}));d.show();}

  /**
   * Without coarse permission this only asks for it; onRequestPermissionsResult calls locate again
   * once it is granted. cancelLocation first drops any earlier listener and timeout. A single
   * network fix saves the point. A disabled provider, a 20-second timeout or a request failure
   * each cancel the request and show a toast.
   */
  private void locate(){if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},7);return;}cancelLocation();locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){toast("Включите определение местоположения или выберите город.");return;}locationListener=new LocationListener(){public void onLocationChanged(Location l){savePoint("Моё положение",(float)l.getLatitude(),(float)l.getLongitude());cancelLocation();}public void onStatusChanged(String p,int s,Bundle b){}public void onProviderEnabled(String p){}public void onProviderDisabled(String p){cancelLocation(); toast("Определение положения отключено.");}};try{locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,locationListener,Looper.getMainLooper());toast("Определяем приблизительное положение…");main.postDelayed(locationTimeout,20000L);}catch(SecurityException|IllegalArgumentException e){cancelLocation();toast("Местоположение недоступно. Выберите город или координаты.");}}

  private final Runnable locationTimeout=()->{cancelLocation();toast("Не удалось определить точку. Можно выбрать город вручную.");};
  /**
   * Always removes the pending timeout. Clearing locationListener means a later call won't remove
   * the same listener twice.
   */
  private void cancelLocation(){main.removeCallbacks(locationTimeout);if(locationManager!=null&&locationListener!=null)locationManager.removeUpdates(locationListener);locationListener=null;}
  /**
   * Code 7 matches the request in locate(). An empty result array, as when the request is
   * interrupted, counts as a refusal.
   */
  @Override public void onRequestPermissionsResult(int r,String[] p,int[] g){super.onRequestPermissionsResult(r,p,g);if(r==7){if(g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED)locate();else toast("Можно выбрать город без доступа к местоположению.");}}
  private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}

  /**
   * First opens the picker with this service preselected. If no activity handles that, it falls
   * back to the general live-wallpaper chooser, and if that is missing too, it shows a toast
   * instead.
   */
  private void install(){activationPending=true;try{Intent i=new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,new ComponentName(this,EarthWallpaperService.class));startActivityForResult(i,ACTIVATE_WALLPAPER);}catch(ActivityNotFoundException e2){try{startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER),ACTIVATE_WALLPAPER);}catch(ActivityNotFoundException e){activationPending=false;toast("Эта прошивка не предоставляет выбор живых обоев.");}}}
  /**
   * Closes the settings task when the picker reports success or when this service is found to be
   * active, since the result code alone may not show the choice. Either way, activationPending is
   * cleared.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=ACTIVATE_WALLPAPER)return;if(result==RESULT_OK||ourWallpaperIsActive()){activationPending=false;finishAndRemoveTask();}else activationPending=false;}
  /**
   * getWallpaperInfo returns null for a static wallpaper. Both the package and the service class
   * must match, and any runtime failure counts as not active.
   */
  private boolean ourWallpaperIsActive(){try{WallpaperInfo info=WallpaperManager.getInstance(this).getWallpaperInfo();return info!=null&&getPackageName().equals(info.getPackageName())&&EarthWallpaperService.class.getName().equals(info.getServiceName());}catch(RuntimeException e){return false;}}

  /**
   * Always stops first, so calling this again never leaves two renderers running. It starts again
   * only when the activity is resumed and the surface has a known size.
   */
  private void restart(){renderer.stop();fold.stop();if(resumed&&ready){renderer.start(preview.getHolder().getSurface(),sw,sh);fold.start();}}
  /**
   * Stops drawing, the fold sensor and any pending location request, so nothing runs or calls back
   * while the screen is hidden.
   */
  @Override protected void onPause(){resumed=false;renderer.stop();fold.stop();cancelLocation();super.onPause();}
  /**
   * On each return the activity restarts the preview if the surface is ready, lets the weather
   * refresh if needed and resumes any update left pending.
   */
  @Override protected void onResume(){super.onResume();resumed=true;restart();refreshWeather(false);new UpdateService(this).resumePending();}
  /**
   * Nothing starts here, because the size arrives only in surfaceChanged.
   */
  @Override public void surfaceCreated(SurfaceHolder h){}
  @Override public void surfaceChanged(SurfaceHolder h,int f,int width,int height){sw=width;sh=height;ready=true;restart();}
  @Override public void surfaceDestroyed(SurfaceHolder h){ready=false;renderer.stop();fold.stop();}
}
