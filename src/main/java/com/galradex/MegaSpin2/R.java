package com.galradex.MegaSpin2;

public final class R {
	
   public static final class drawable {
	   
      public static final int app_banner = 2130771968;
      public static final int app_icon = 2130771969;
      
      private drawable() {
         
      }
   }
   
   public static final class string {
   
	   public static final int app_name = 2130837504;
	   public static final int game_view_content_description = 2130837505;
      
	   private string() {
         
      }
   }
   
   public static final class style {
	   
	   public static final int BaseUnityTheme = 2130903040;
	   public static final int UnityThemeSelector = 2130903041;
	   public static final int UnityThemeSelector_Translucent = 2130903042;
      
	   private style() {
         
      }
   }
   
   public static final class xml {
	   
	   public static final int network_security_config = 0x7f040000;
	    public static final int provider_paths = 0x7f040001;
      
	   private xml() {
         
      }
   }
}
