package com.fenvitec.nn;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChangeNoise extends ListActivity {
	 static ArrayList<String> noises;
	 private String x = ""; // слово
	 private String s; // строка с позицией
	 private SharedPreferences sPref;


	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	       noises = new ArrayList<String>();
	       noises=LoadNoisesFromSharedPreferences();
	       
	       // Added after loading, so "+" is always the last tile and never part of the stored
	       // string s.
	       noises.add("+"); // заносим в лист кнопку меню
	        
	     setListAdapter(new ArrayAdapter<String>(this,
	                R.menu.single_item, noises));

	        ListView list = getListView();
	        list.setTextFilterEnabled(true);

	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	            	sPref = getSharedPreferences("settings", Activity.MODE_PRIVATE); 
	            	SharedPreferences.Editor ed = sPref.edit(); // готовим настройку
	                String n = (String)((TextView) view).getText(); // присвоение текста в виде строки
	                // Writes back the string read at load time, which does not contain the "+"
	                // entry.
	                ed.putString("allnoises",s);
	                if (!n.equals("+"))	// запись новой настройки только при нажатии на шумы
	                ed.putString("noise",n);
                     ed.commit(); // отправляем настройку
	            	
	            	Intent changenoise = new Intent(); // Подготовка интента
	            	changenoise.putExtra("Noise", n); // передаем в него выбранное имя
	            	setResult(RESULT_OK, changenoise); // возвращаем RESULT_OK с интентом
	            	finish();					   // закрываем активити
	            }
	        });

	    }
	    
	    /* Метод загружающий все шумы из SharedPreferences и возвращающий их ввиде списка*/
	    public ArrayList<String> LoadNoisesFromSharedPreferences()
	    {
	    	ArrayList<String> n = new ArrayList<String>(); // лист хранящий шумы
	    	sPref = getSharedPreferences("settings", Activity.MODE_PRIVATE);  // инициализация сохраненных настроек 
	    	// Each name must end with '|'; text after the last '|' is dropped. Example:
	    	// "Glass|Violin|" gives [Glass, Violin], but "Glass|Violin" gives [Glass]. The field x
	    	// carries the unfinished word between calls.
	    	s = sPref.getString("allnoises", "Balloon|Microphone|Glass|Babies|Violin|Marble|Chalkboard|"); // читаем строку с позициями шумов
	    	for (int i = 0; i < s.length(); i++) {
	    		if (!s.substring(i,i+1).equals("|"))
	    			x=x+s.substring(i,i+1);
	    		else {
	    			n.add(x);
	    			x="";
	    		}
	    	}
	    	
	    	return n; //возвращаем лист шумов
	    }

}
