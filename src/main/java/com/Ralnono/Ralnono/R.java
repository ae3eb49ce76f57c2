package com.Ralnono.Ralnono;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static final int app_banner = 2130771968;
		public static final int ic_launcher = 2130771969;
	}

	public static final class id {
		private id() {}

		public static final int menu_settings = 2130837504;
		public static final int unitySurfaceView = 2130837505;
	}

	public static final class menu {
		private menu() {}

		public static final int activity_main = 2130903040;
	}

	public static final class mipmap {
		private mipmap() {}

		public static final int app_icon = 2130968576;
		public static final int app_icon_round = 2130968577;
	}

	public static final class string {
		private string() {}

		public static final int app_name = 2131034112;
		public static final int bt_not_avaliable = 2131034113;
		public static final int game_view_content_description = 2131034114;
		public static final int hello_world = 2131034115;
		public static final int menu_settings = 2131034116;
		public static final int permission_request = 2131034117;
	}

	public static final class style {
		private style() {}

		public static final int AppBaseTheme = 2131099648;
		public static final int AppTheme = 2131099649;
		public static final int BaseUnityTheme = 2131099650;
		public static final int UnityThemeSelector = 2131099651;
		public static final int UnityThemeSelector_Translucent = 2131099652;
	}
}
