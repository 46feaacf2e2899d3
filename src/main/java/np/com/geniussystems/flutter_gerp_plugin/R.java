package np.com.geniussystems.flutter_gerp_plugin;

public final class R {
	private R() {
	}

	public static final class color {
		public static int dialog_action_color = 2131099762;
		public static int gerpSdkCextColorPrimary = 2131099779;
		public static int gerpSdkColorAccent = 2131099780;
		public static int gerpSdkColorAppBarTitle = 2131099781;
		public static int gerpSdkColorPrimary = 2131099782;
		public static int gerpSdkColorPrimaryDark = 2131099783;
		public static int main_background_color = 2131099788;

		private color() {
		}

	}

	public static final class id {
		public static int action_cancel = 2131361851;
		public static int action_done = 2131361856;
		public static int btnCancel = 2131361912;
		public static int btnDone = 2131361913;
		public static int llBar = 2131362116;
		public static int main_container = 2131362119;
		public static int progressBar = 2131362197;
		public static int toolbar = 2131362320;
		public static int tvCancel = 2131362333;
		public static int tvDone = 2131362334;
		public static int webview = 2131362352;

		private id() {
		}

	}

	public static final class layout {
		public static int activity_e_payment = 2131558428;
		public static int activity_gerp_sdk_main = 2131558429;
		public static int activity_splash = 2131558430;
		public static int gerpsdk_content_main = 2131558470;

		private layout() {
		}

	}

	public static final class menu {
		public static int main_menu = 2131623936;

		private menu() {
		}

	}

	public static final class string {
		public static int action_cancel = 2131886108;
		public static int action_done = 2131886110;
		public static int action_settings = 2131886114;
		public static int do_you_want_to_cancel = 2131886177;
		public static int hello_blank_fragment = 2131886250;
		public static int no_str = 2131886291;
		public static int sdk_name = 2131886300;
		public static int yes_str = 2131886306;

		private string() {
		}

	}

	public static final class style {
		public static int AppTheme_AppBarOverlay = 2131951625;
		public static int AppTheme_PopupOverlay = 2131951626;
		public static int GerpAppTheme = 2131951883;
		public static int GerpAppTheme_NoActionBar = 2131951884;

		private style() {
		}

	}

}
