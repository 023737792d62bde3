package com.fenvitec.nn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GameActivity extends Activity {
	
	private String Noise;			  // тип выбираемого шума
	private MediaPlayer noise;		  // проигрыватель шумов
	private View.OnTouchListener otdalenie ; // создание слушателя для микрофона
	private View.OnTouchListener trenie ;    // создание слушателя касаний
	private View.OnTouchListener kosanie ;   // для соски
	private RelativeLayout rl;  		     // корневой лайаут
	private ImageView item;
	private ImageView clientview;
	private int visota;					// для громкости микрофона
	private float x2=0;					// фильтр на прескаки
	private float y2=0;
	private int itX=0;					// размеры item
	private int itY=0;
	private int bpoping = (int)(Math.random()*3);
	private AlphaAnimation itemup;
	private AlphaAnimation itemdown;
	private SharedPreferences sPref; // сохраненные настройки приложения


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // громкость по умолчанию
        sPref = getSharedPreferences("settings", Activity.MODE_PRIVATE);  // инициализация сохраненных настроек
        rl = (RelativeLayout)findViewById(R.id.rel);
        item = (ImageView)findViewById(R.id.item);
        clientview = (ImageView)findViewById(R.id.clientview); // фоновая картинка, в которую будем укладывать изображения
        Noise=getIntent().getStringExtra("Noise"); // принимаем из главного меню, с каким шумом работать
 
        // Fill-after holds the item at the final alpha: fully shown after a 100 ms fade-in and
        // fully transparent after a 500 ms fade-out, while its visibility stays VISIBLE.
        itemup = new AlphaAnimation(0, 1);
        itemup.setDuration(100);
        itemup.setFillAfter(true);
        itemdown = new AlphaAnimation(1, 0);
        itemdown.setDuration(500);
        itemdown.setFillAfter(true);
        
        changenoise(); // загружаем шум
    }// end onCreate

    
    /* Загрузка меню */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {	
    	String x = ""; // слово	
        // Menu item 1 is the delete entry. It is hidden for the built-in names below, which are
        // split on their trailing '|'.
        menu.getItem(1).setVisible(true); // делаем видимым удаление шума
        String s="Balloon|Microphone|Glass|Babies|Violin|Marble|Chalkboard|";
        for (int i = 0; i < s.length(); i++) {
    		if (!s.substring(i,i+1).equals("|"))
    			x=x+s.substring(i,i+1);
    		else {
    			if (x.equals(Noise))
    				menu.getItem(1).setVisible(false); // делаем не видимым удаление при стандартных шумах
    			x="";	
    		}
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       switch (item.getItemId()){
       case R.id.deleteNoise:
    	   SharedPreferences.Editor ed = sPref.edit();
    	   String s=sPref.getString("allnoises", "Balloon|Microphone|Glass|Babies|Violin|Marble|Chalkboard|");
    	   // Only the whole entry is removed: every stored entry ends with '|', and a leading '|'
    	   // marks where the first one starts.
    	   s=("|"+s).replace("|"+Noise + "|","|").substring(1);
    	   ed.putString("allnoises",s); // обновленный список шумов
    	   // A custom noise's record is stored under its own name as the key.
    	   ed.remove(Noise); // удаление информации об удаленном шуме
    	   ed.remove("noise");
    	   ed.commit(); // отправляем настройку!
    	   MainMenu.noisesManager.loadNoises();
    	   Noise=""; // зануляем шум, чтобы при переходе на выбор шумов к нам не вернулось удаленное значение
    	   MainMenu.Noise="none";
    	   Intent changenoise = new Intent(GameActivity.this, ChangeNoise.class); 
    	   startActivityForResult(changenoise, 1); // переходим на форму изменения шумов
          	break;    	   
       case R.id.changeNoise:
          Intent changenoise2 = new Intent(GameActivity.this, ChangeNoise.class); 
          startActivityForResult(changenoise2, 1); // переходим на форму изменения шумов
          break;
       default:
          return false;
       }
       return true;
    }
    
    
    /*  выбор шума в ChangeNoise */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // Null data means the picker closed without a result, for example through the back key,
    	 // and the game then closes too.
    	 if(data==null) { this.finish(); }
         else
         {
   		  Noise=data.getStringExtra("Noise");
   		  // "+" opens the editor for a new noise, and its result comes back to this method with
   		  // the same request code.
   		  if (!Noise.equals("+"))
   		  {
   		  item.setImageResource(R.drawable.vacuum);  
   		  // Clears both layers so that neither a custom background in clientview nor a built-in
   		  // one on rl shows under the next noise.
   		  rl.setBackgroundResource(R.drawable.vacuum); // нужно что-бы исключить его наложение при смене вида с кастомов на дефолты
   		  if (noise!=null) noise.release();
   		  clientview.setImageResource(R.drawable.vacuum); 
   		  
   		 // изменение фона 
   		  changenoise();
   		  }
   		  else {// если нажата кнопка + вызываем форму создания нового шума
             Intent modify = new Intent(GameActivity.this, ModifyNastyNoise.class);
             startActivityForResult(modify, 1);
   		  }
         } 
    }
    

    /* Смена шума*/
    private void changenoise() {
    	// сброс отступов
    	item.layout(0, 0, 0, 0);
	    item.setPadding(0,0,0,0);
	    itX=0;
	    itY=0;    	

	   // Whole names in this list are handled by the branches below; all others are read from
	   // their own preference key.
	   if ("|Balloon|Microphone|Glass|Babies|Violin|Marble|Chalkboard|".contains("|"+Noise+"|")) { 
	    if (Noise.equals("Balloon")) {
	    	 if (trenie==null) ontouchcreate(1,0,0); // создаем только при первом запуске
	    	 rl.setOnTouchListener(trenie);
	    	 if (noise!=null) noise.release(); // создание проигрывателя с определенной композицией
    		 noise = MediaPlayer.create(getApplicationContext(), R.raw.balloon);
    	 	 rl.setBackgroundResource(R.drawable.balloon); // подготовка бэка и загрузка его
    	 	 item.setImageResource(R.drawable.finger);
    	 	 item.invalidate();
    	 	 item.setVisibility(View.INVISIBLE);
    	 	
    	} else
        if (Noise.equals("Microphone")) {
        	// The anchor point (half the width, one sixth of the height) is captured when the
        	// listener is first created and is not updated afterwards.
        	if (otdalenie==null) ontouchcreate(2, (getWindowManager().getDefaultDisplay().getWidth())/2, (getWindowManager().getDefaultDisplay().getHeight())/6); // если микрофон еще не создан - создаем его
    		rl.setOnTouchListener(otdalenie); 
    		// This is the distance at which volume reaches zero. Example: a height of 1200 puts
    		// the anchor at y 200 and gives visota 1000, so a touch 500 px from the anchor plays
    		// at volume 0.5.
    		visota=getWindowManager().getDefaultDisplay().getHeight()-(getWindowManager().getDefaultDisplay().getHeight())/6; // основание конуса, на одинаковых расстояниях от его вершины значение громкости будет совпадать
    		if (noise!=null)  noise.release();
    		noise = MediaPlayer.create(getApplicationContext(), R.raw.mic);
    		noise.setLooping(true); // закольцовка звука для микрофона
    		rl.setBackgroundResource(R.drawable.microphone);
    		item.setImageResource(R.drawable.mic);
    		item.setPadding(0, 0, 0, 0);
    		item.setVisibility(View.INVISIBLE);
    		
        } else 
        if (Noise.equals("Glass")) {
   	    	if (trenie==null) ontouchcreate(1,0,0); // создаем только при первом запуске
       		rl.setOnTouchListener(trenie); 
       		// No player is created for glass here; changenoiseindex creates one on each touch
       		// down.
       		if (noise!=null) noise.release();
       		rl.setBackgroundResource(R.drawable.steklo);
       		item.setImageResource(R.drawable.penoplast);
       		item.setVisibility(View.INVISIBLE);
       	  
        } else 
        if (Noise.equals("Babies")) {
       	if (kosanie==null) ontouchcreate(3,0,0); // если соска еще не создана - создаем ее
		rl.setOnTouchListener(kosanie); 
		if (noise!=null)  noise.release();
		noise = MediaPlayer.create(getApplicationContext(), R.raw.babies);
		noise.setLooping(true); // закольцовка звука для соски
		rl.setBackgroundResource(R.drawable.babies);
		item.clearAnimation(); // анимация соски
		item.setImageResource(R.drawable.soska);
		item.setVisibility(View.VISIBLE); 
		
        } else 
        if (Noise.equals("Violin")) {
       	     if (trenie==null) ontouchcreate(1,0,0); // создаем только при первом запуске
       		 rl.setOnTouchListener(trenie); 
       		 if (noise!=null) noise.release(); 
       		 noise = MediaPlayer.create(getApplicationContext(), R.raw.skrip);
       		 rl.setBackgroundResource(R.drawable.skripka);
       		 item.setImageResource(R.drawable.smych);
       		 item.setVisibility(View.INVISIBLE);
       		 
        } else 
        if (Noise.equals("Marble")) {
       	    if (trenie==null) ontouchcreate(1,0,0); // создаем только при первом запуске
  	 		rl.setOnTouchListener(trenie); 
  	 		if (noise!=null) noise.release();
  	 		noise = MediaPlayer.create(getApplicationContext(), R.raw.scrap);
  	 	 	rl.setBackgroundResource(R.drawable.marble);
  	 	 	item.setImageResource(R.drawable.kirka);
  	 	 	item.setVisibility(View.INVISIBLE);
  	 		
        } else 
	    if (Noise.equals("Chalkboard")) {
	        if (trenie==null) ontouchcreate(1,0,0); // создаем только при первом запуске
			rl.setOnTouchListener(trenie); 
			if (noise!=null) noise.release();
			noise = MediaPlayer.create(getApplicationContext(), R.raw.nails);
		 	rl.setBackgroundResource(R.drawable.board);
		 	item.setImageResource(R.drawable.hand);
		 	item.setVisibility(View.INVISIBLE);
        } 
	   } else { // если шум нестандартный - создаем его из преференсов
    		 String x=""; // значение прочитанного шума
		     // A custom record is a list of '|'-terminated fields: 0 is the audio path, 1 the
		     // background image path, 2 the item image path or "x" for none, and 3 the touch
		     // action. The record needs at least four fields; the default "none" has no '|' and
		     // yields an empty list.
		     String s=sPref.getString(Noise, "none"); //получаем строку с данными для формирования шума
		     ArrayList<String> n = new ArrayList<String>(); // массив для данных шума
		     for (int i = 0; i<s.length(); i++) {
		    	 if (!s.substring(i,i+1).equals("|"))
		      		x=x+s.substring(i,i+1);
		      	 else { n.add(x); x=""; } 
		      }
		      // загружаем фон
		      try {
		        Bitmap bitmap = decodeFile(n.get(1));	
			    if (bitmap!=null) clientview.setImageBitmap(bitmap);
				else Toast.makeText(getApplicationContext(), "lost background! :'(", Toast.LENGTH_LONG).show();
			  } catch (Exception e) { Toast.makeText(getApplicationContext(), "lost background! :'(", Toast.LENGTH_LONG).show(); }
			// item
			  if (!n.get(2).equals("x"))
			  try {
				  Bitmap bitmap2 = decodeFile(n.get(2));
			      if (bitmap2!=null) { item.setImageBitmap(bitmap2); item.setVisibility(View.INVISIBLE); } 
			      else Toast.makeText(getApplicationContext(), "lost background! :'(", Toast.LENGTH_LONG).show();
			  } catch (Exception e) { Toast.makeText(getApplicationContext(), "lost background! :'(", Toast.LENGTH_LONG).show(); } 
			      // если выбрано действие на касание => генерировать события
				  if (n.get(3).equals("touch for whir")) {
					if (kosanie==null) ontouchcreate(3,0,0); // для соски
		    		rl.setOnTouchListener(kosanie);
				  } else 
				  {
					  if (trenie==null) ontouchcreate(1,0,0); // для логов и досок
					  rl.setOnTouchListener(trenie);
			      }
				  // создание noise
				  if (noise!=null) noise.release();
			      try {
				    noise = new MediaPlayer();
					// On any failure here, noise keeps the new unprepared player and only a toast
					// is shown.
					noise.setDataSource(n.get(0));
					// Custom noises always loop; the touch listeners start and pause them.
					noise.setLooping(true);
					noise.prepare();	
			     } catch (Exception e) { Toast.makeText(getApplicationContext(), "lost noise! :'(", Toast.LENGTH_LONG).show(); }
		    }
	   } // конец changenoise
    
    

	/* Создание слушателей касания */
    private void ontouchcreate(int c,final float x,final float y) {
    	switch (c) {
    	//------------------------- Вариант первый: стекло, воздушный шарик и гвозди по доске ---------------
		case 1: {
			trenie  = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					// The item size is read on the first touch because the view has no size before
					// layout; changenoise zeroes itX and itY so a new image is measured again.
					// Half sizes centre the item under the finger: a touch at (300, 400) with a
					// 100x80 item gives padding (250, 360).
					case MotionEvent.ACTION_DOWN: if (itX==0 || itY==0) { itX=item.getWidth()/2; itY=item.getHeight()/2; } // считываем размер item-а
						// если это шарик ---------------- если он лопнул - заложенная случайностью фраза
						if (Noise.equals("Balloon")) {
							// The counter starts at 0, 1 or 2, so the first pop comes on the 3rd
							// to 5th touch.
							bpoping=bpoping+1;
							if (bpoping==5) {
								noise.release();
								noise = MediaPlayer.create(getApplicationContext(), R.raw.bpop);
								noise.start();
								rl.setBackgroundResource(R.drawable.bpopped);
								// Touches no longer drive the sound; a click on the layout reloads
								// the current noise instead.
								rl.setOnTouchListener(null); // убираем действие на касание, чтобы по защитному полю появилось сообщение (OnClick)
								rl.setOnClickListener(new View.OnClickListener() { // вешаем слушатель, который вызывает смену шума
									public void onClick(View v) {
										changenoise();
									} });
							    // Restarts the count at 0 to 2, so the next pop comes on the 3rd to 5th touch again.
							    bpoping = (int)(Math.random()*3);
								// Leaves the switch, so the popped frame shows no item and keeps
								// the pop sound playing.
								break;
							}
						}
						// -----------------
						changenoiseindex(); // изменение индекса проигрываемого трека (пока только у стекла)
						// включаем item
				    	if (item.getVisibility() == View.INVISIBLE) item.setVisibility(View.VISIBLE); // если предмет не виден делаем его видимым
						item.startAnimation(itemup); // вкл анимацию появления item
						item.setPadding((int)event.getX() - itX, (int)event.getY() - itY, 0, 0); // установка позиции item в зависимости от координат касания
							break;
					case MotionEvent.ACTION_MOVE:
						// Moves of 2 px or less on both axes count as standing still and pause the
						// sound, so it plays only while the finger travels.
						if (event.getX()<x2-2 || event.getX()>x2+2 || event.getY()<y2-2 || event.getY()>y2+2) { // выработка слушателя касаний (фильтр на прескаки)
						  item.setPadding((int)event.getX() - itX, (int)event.getY() - itY, 0, 0); // установка позиции item в зависимости от координат касания
						  x2=event.getX(); y2=event.getY(); // замер координат х y <event.get> для фильтрации "прескаков"
					      noise.start(); }
						else noise.pause();
						  break;
					case MotionEvent.ACTION_UP: noise.pause();
						// выключаем item
						item.startAnimation(itemdown); //  текущий item пропадает с экрана с помощью анимации
						break;
					}
					return true;
				}
			};
			break;
		}
		//------------------------- Вариант второй: микрофон, громкость шума по f(x,y) --------------------------
		case 2: {
			otdalenie  = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: if (itX==0 || itY==0) { itX=item.getWidth()/2; itY=item.getHeight()/2; } //считываем размер item-а
						noise.start(); // запускаем шум
					    // включаем item
				    	if (item.getVisibility() == View.INVISIBLE) item.setVisibility(View.VISIBLE); // если предмет не виден делаем его видимым
						item.startAnimation(itemup); // вкл анимацию появления item
						item.setPadding((int)event.getX() - itX, (int)event.getY() - itY, 0, 0); // установка позиции item в зависимости от координат касания
			 			calculatevolume(event.getX(),event.getY()); // расчет и установка громкости в зависимости от координат
							break;
					case MotionEvent.ACTION_MOVE: // выработка слушателя касаний (фильтр на прескаки)
						if (event.getX()<x2-2 || event.getX()>x2+2 || event.getY()<y2-2 || event.getY()>y2+2) {
						  x2=event.getX(); y2=event.getY();
						  calculatevolume(event.getX(),event.getY()); // расчет и установка громкости с параметрами х у по позиции
						  item.setPadding((int)event.getX() - itX, (int)event.getY() - itY, 0, 0); // устанавливаем указатель в pos(x,y) (в центре получается)
						  break;
						}
						break;
					case MotionEvent.ACTION_UP: 
						// выключаем item
						item.startAnimation(itemdown); //  текущий item пропадает с экрана с помощью анимации
						noise.pause(); // ставим на паузу проигрываемое аудио			  
					} 	// end switch
					return true;
				}
				 // расчет громкости в зависимости от расстояния между точкой касания и (x, y)
				private void calculatevolume(float i,float j) {
                float c= (float) Math.sqrt((float) Math.pow(x-i,2)+(float) Math.pow(y-j,2)); // расчет дистанции
                float s=1-c/visota; // громкость убывает с расстоянием
                noise.setVolume(s, s); } // установка уровня звука
			};
		    
			break;
		}
		
		//------------------------------ Вариант 3: соска --------------------------------------------------
		case 3: {
			kosanie  = new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						// выключаем item
						item.setVisibility(View.INVISIBLE); // сразу снимаем при первом касании
						noise.start(); // включаем шум
						break;
					case MotionEvent.ACTION_UP:  // при отпускании останавливаем шум
						// включаем item
						item.setVisibility(View.VISIBLE); // сразу ставим обратно
					    noise.pause();
						break;
					} // end switch
					return true;
				}; 
			}; // end OnTouchListener 
		    
			break;
		} // end case
    	
    } // end switch 
  }

  	 protected void changenoiseindex() {// установка индекса для noise
		// только если это у нас стекло
		if (Noise.equals("Glass")) {
			int i;
		    if (noise!=null) noise.release();
    	    i= (int)(Math.random()*6); // случайное число от 0 до 5
		    switch (i) {
		    case 0: noise = MediaPlayer.create(this, R.raw.pen0); break;
		    case 1: noise = MediaPlayer.create(this, R.raw.pen1); break;    
		    case 2: noise = MediaPlayer.create(this, R.raw.pen2); break;
		    case 3: noise = MediaPlayer.create(this, R.raw.pen3); break;
		    case 4: noise = MediaPlayer.create(this, R.raw.pen4); break;
		    case 5: noise = MediaPlayer.create(this, R.raw.pen5); break;  
		    } } 
 	 	  
	 }
  
  @Override
  protected void onDestroy() {
	  super.onDestroy();
	     try {
	    	 // The catch also covers the case where no player was ever created.
	    	 if (noise.isPlaying()) noise.stop();
	    	 noise.release(); } catch (Exception e) {}
  }
  

  
  
  /*--------------------------------------------------------------------------------------------------------*/
  /* Особый метод для декодирования файла с масштабированием под размер экрана*/
    private Bitmap decodeFile(String f){
   	    Bitmap b = null;
        try { BitmapFactory.Options o = new BitmapFactory.Options();
              // The first pass reads only the dimensions without allocating pixels, so the file is
              // opened again for the real decode.
              o.inJustDecodeBounds = true;
              FileInputStream fis = new FileInputStream(f);
              BitmapFactory.decodeStream(fis, null, o);
              fis.close();
        
              double IMAGE_MAX_SIZE=getWindowManager().getDefaultDisplay().getHeight();
              int scale = 1;
              if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                  // Power-of-two shrink factor nearest to the ratio of screen height to the larger
                  // image side. Example: height 1280 and a 4000 px image give 1280/4000 = 0.32,
                  // log(0.32)/log(0.5) ≈ 1.64, which rounds to 2, so scale is 4.
                  scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
                     Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            	   	}
              //Decode with inSampleSize
              BitmapFactory.Options o2 = new BitmapFactory.Options();
              o2.inSampleSize = scale;
              FileInputStream fis2 = new FileInputStream(f);
              b = BitmapFactory.decodeStream(fis2, null, o2);
              fis2.close();
              
              //regenerate the bitmap
              Matrix matrix = new Matrix();
              // Stretches the image to exactly the screen width and height, so its aspect ratio is
              // not kept.
              matrix.postScale((float)getWindowManager().getDefaultDisplay().getWidth() / b.getWidth(), (float)getWindowManager().getDefaultDisplay().getHeight() / b.getHeight());
              b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
          
        		  } catch (IOException e) {}
        return b; }
  
  
  
 }// end activity
