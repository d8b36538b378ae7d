/*
 * Wires the five bottom navigation buttons inside the given activity's layout, so that activity
 * must contain all five ids. Each button opens its screen unless the current activity is already
 * of that class. The doctor, search and mine buttons send a signed-out user (id 0 or less) to the
 * sign-in screen instead. Only the main and mine buttons finish the current activity; the others
 * leave it on the back stack.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

public class Nav {
	    
       public static void SetTitle(final Activity ParentAc,String vname){
		ParentAc.findViewById(R.id.navbt_main).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				if(
				ParentAc.getClass()!=Activity_Begin.class){
		        	  Intent mainIntent = new Intent().setClass(ParentAc, Activity_Begin.class);
		        	  ParentAc.startActivity(mainIntent);
		        	  ParentAc.finish();
		        	   }
			}
		});
		
		ParentAc.findViewById(R.id.navbt_doctor).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(UsersMod.get_uID()>0){
					if(ParentAc.getClass()!=Activity_hospital.class){
		        	  Intent mainIntent = new Intent().setClass(ParentAc, Activity_hospital.class);
		        	  ParentAc.startActivity(mainIntent);
		        	   }
				}else{
					 Intent mainIntent = new Intent().setClass(ParentAc, Activity_SignIn.class);
	        	  ParentAc.startActivity(mainIntent);
				}
			}
		});
		
		ParentAc.findViewById(R.id.navbt_blue_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(UsersMod.get_uID()>0){
				if(
						ParentAc.getClass()!=Activity_Blue_Search.class){
				        	  Intent mainIntent = new Intent().setClass(ParentAc, Activity_Blue_Search.class);
				        	  ParentAc.startActivity(mainIntent);
				        	   }
				}else{
					 Intent mainIntent = new Intent().setClass(ParentAc, Activity_SignIn.class);
	        	  ParentAc.startActivity(mainIntent);
				}
			}
		});

		
		ParentAc.findViewById(R.id.navbt_shop).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ParentAc.getClass()!=Web.class){
	        	  Intent mainIntent = new Intent().setClass(ParentAc, Web.class);
	        	  ParentAc.startActivity(mainIntent);
	        	   }
			}
		});
		
		ParentAc.findViewById(R.id.navbt_mine).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(UsersMod.get_uID()>0){
				if(
						ParentAc.getClass()!=Activity_Index.class){
		        	
						 Intent mainIntent = new Intent().setClass(ParentAc, Activity_Index.class);
		        	  ParentAc.startActivity(mainIntent);
		        	  // Finishing here means back from the mine screen does not return to the
		        	  // screen that opened it.
		        	  ParentAc.finish();
		        	   }
				}else{
					 Intent mainIntent = new Intent().setClass(ParentAc, Activity_SignIn.class);
	        	  ParentAc.startActivity(mainIntent);
				}
			}
		});
	}
}
