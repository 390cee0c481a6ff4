package com.belbelio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int purple_200 = 2131034870;

    public static int purple_500 = 2131034871;

    public static int purple_700 = 2131034872;

    public static int teal_200 = 2131034885;

    public static int teal_700 = 2131034886;

    public static int voca_amber = 2131034891;

    public static int voca_amber_soft = 2131034892;

    public static int white = 2131034893;
  }

  public static final class dimen {
    private dimen() {}

    public static int widget_corner_radius = 2131100444;

    public static int widget_inner_radius = 2131100445;
  }

  public static final class drawable {
    private drawable() {}

    public static int edit_text_background = 2131165318;

    public static int ic_error = 2131165328;

    public static int ic_external_link = 2131165329;

    public static int ic_launcher_background = 2131165331;

    public static int ic_launcher_foreground = 2131165332;

    public static int ic_lightning = 2131165333;

    public static int ic_loading = 2131165334;

    public static int ic_notification = 2131165342;

    public static int ic_pause = 2131165343;

    public static int ic_pdf = 2131165344;

    public static int ic_play = 2131165345;

    public static int ic_settings = 2131165347;

    public static int ic_success = 2131165348;

    public static int ic_text = 2131165349;

    public static int ic_warning = 2131165350;

    public static int ic_widget_follow = 2131165351;

    public static int ic_widget_move_down = 2131165352;

    public static int ic_widget_move_up = 2131165353;

    public static int ic_widget_next = 2131165354;

    public static int ic_widget_next_item = 2131165355;

    public static int ic_widget_pause = 2131165356;

    public static int ic_widget_play = 2131165357;

    public static int ic_widget_prev = 2131165358;

    public static int ic_widget_queue = 2131165359;

    public static int ic_widget_remove = 2131165360;

    public static int loading_dialog_background = 2131165361;

    public static int resize_handle = 2131165510;

    public static int rounded_dialog_background = 2131165511;

    public static int settings_button_background = 2131165512;

    public static int voca_logo = 2131165516;

    public static int widget_background = 2131165517;
  }

  public static final class id {
    private id() {}

    public static int widget_empty = 2131231183;

    public static int widget_follow = 2131231184;

    public static int widget_header = 2131231185;

    public static int widget_next_item = 2131231186;

    public static int widget_next_sentence = 2131231187;

    public static int widget_play_pause = 2131231188;

    public static int widget_prev_sentence = 2131231189;

    public static int widget_queue_row_body = 2131231190;

    public static int widget_queue_row_down = 2131231191;

    public static int widget_queue_row_remove = 2131231192;

    public static int widget_queue_row_root = 2131231193;

    public static int widget_queue_row_status = 2131231194;

    public static int widget_queue_row_title = 2131231195;

    public static int widget_queue_row_up = 2131231196;

    public static int widget_queue_toggle = 2131231197;

    public static int widget_row_text = 2131231198;

    public static int widget_sentences = 2131231199;

    public static int widget_title = 2131231200;
  }

  public static final class layout {
    private layout() {}

    public static int widget_queue_row = 2131427452;

    public static int widget_sentence_row = 2131427453;

    public static int widget_voca = 2131427454;
  }

  public static final class menu {
    private menu() {}

    public static int main_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int action_convert_mp3 = 2131755035;

    public static int app_name = 2131755037;

    public static int default_welcome_text = 2131755061;

    public static int mp3_conversion_failure = 2131755199;

    public static int mp3_conversion_success = 2131755200;

    public static int select_audio_file = 2131755276;

    public static int share_to_queue = 2131755278;

    public static int widget_description = 2131755290;

    public static int widget_follow = 2131755291;

    public static int widget_idle = 2131755292;

    public static int widget_next_item = 2131755293;

    public static int widget_next_sentence = 2131755294;

    public static int widget_pause = 2131755295;

    public static int widget_play = 2131755296;

    public static int widget_prev_sentence = 2131755297;

    public static int widget_queue_empty = 2131755298;

    public static int widget_queue_move_down = 2131755299;

    public static int widget_queue_move_up = 2131755300;

    public static int widget_queue_remove = 2131755301;

    public static int widget_queue_title = 2131755302;

    public static int widget_show_queue = 2131755303;

    public static int widget_show_reader = 2131755304;
  }

  public static final class style {
    private style() {}

    public static int Theme_VocaApp = 2131821177;

    public static int Theme_VocaApp_Invisible = 2131821178;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;

    public static int voca_widget_info = 2131951619;
  }
}
