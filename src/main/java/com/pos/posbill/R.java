package com.pos.posbill;

public final class R {
   private R() {
   }

   public static final class array {
      public static int no_internet_tips = 2130903045;

      private array() {
      }
   }

   public static final class color {
      public static int black = 2131099682;
      public static int white = 2131100393;

      private color() {
      }
   }

   public static final class drawable {
      public static int badge_bg = 2131230842;
      public static int circle_bg = 2131230851;
      public static int ic_bluetooth = 2131230860;
      public static int ic_launcher_background = 2131230870;
      public static int ic_launcher_foreground = 2131230871;
      public static int ic_no_internet = 2131230879;
      public static int ic_wifi_on = 2131230881;

      private drawable() {
      }
   }

   public static final class id {
      public static int btnDisconnect = 2131296354;
      public static int btnPrintTest = 2131296355;
      public static int btnRetry = 2131296356;
      public static int btnScan = 2131296357;
      public static int fabBluetooth = 2131296441;
      public static int ivBtIcon = 2131296491;
      public static int ivNoInternet = 2131296492;
      public static int listAvailable = 2131296503;
      public static int listPaired = 2131296505;
      public static int main = 2131296508;
      public static int noInternetLayout = 2131296578;
      public static int progressScan = 2131296622;
      public static int tvAvailableHeader = 2131296743;
      public static int tvDeviceAddress = 2131296744;
      public static int tvDeviceName = 2131296745;
      public static int tvDeviceStatus = 2131296746;
      public static int tvNoInternetSub = 2131296747;
      public static int tvNoInternetTitle = 2131296748;
      public static int tvNoPaired = 2131296749;
      public static int tvPairedHeader = 2131296750;
      public static int tvStatus = 2131296751;
      public static int tvTip = 2131296752;
      public static int webView = 2131296767;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_main = 2131492892;
      public static int dialog_bluetooth_printers = 2131492909;
      public static int item_bluetooth_device = 2131492911;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623936;
      public static int ic_launcher_foreground = 2131623937;
      public static int ic_launcher_round = 2131623938;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131755036;

      private string() {
      }
   }

   public static final class style {
      public static int Base_Theme_Posbill = 2131820664;
      public static int Theme_Posbill = 2131821170;

      private style() {
      }
   }

   public static final class xml {
      public static int backup_rules = 2131951616;
      public static int data_extraction_rules = 2131951617;
      public static int file_paths = 2131951618;
      public static int usb_device_filter = 2131951619;

      private xml() {
      }
   }
}
