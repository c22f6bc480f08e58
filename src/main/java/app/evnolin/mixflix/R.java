package app.evnolin.mixflix;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int banner = 2130968578;

    public static int icon = 2130968585;

    public static int mix_banner = 2130968586;

    public static int mix_brand_mark = 2130968587;

    public static int mix_hero = 2130968588;

    public static int mix_icon = 2130968589;

    public static int tmdb_logo = 2130968603;
  }

  public static final class string {
    private string() {
    }

    public static int about_app = 2131230720;

    public static int add_user = 2131230721;

    public static int adjust = 2131230722;

    public static int age = 2131230723;

    public static int age_classification = 2131230724;

    public static int age_unknown = 2131230725;

    public static int air_date_note = 2131230726;

    public static int all_ages = 2131230727;

    public static int app_name = 2131230729;

    public static int app_version = 2131230730;

    public static int apply = 2131230731;

    public static int auth_error = 2131230732;

    public static int available_services = 2131230734;

    public static int back = 2131230735;

    public static int before_1980 = 2131230736;

    public static int choose_viewer = 2131230744;

    public static int comedy = 2131230747;

    public static int confirm_forget = 2131230748;

    public static int confirm_services = 2131230749;

    public static int connect = 2131230750;

    public static int connect_help = 2131230751;

    public static int connecting = 2131230752;

    public static int connection_error = 2131230753;

    public static int continue_session = 2131230754;

    public static int country = 2131230755;

    public static int custom_range = 2131230756;

    public static int demo = 2131230759;

    public static int demo_banner = 2131230760;

    public static int device_invite = 2131230761;

    public static int device_note = 2131230762;

    public static int documentary = 2131230763;

    public static int drama = 2131230764;

    public static int duration = 2131230766;

    public static int either = 2131230767;

    public static int ended_only = 2131230768;

    public static int forget_device = 2131230769;

    public static int forget_first = 2131230770;

    public static int forget_warning = 2131230771;

    public static int genres = 2131230772;

    public static int hero_description = 2131230773;

    public static int hero_title = 2131230774;

    public static int home_title = 2131230775;

    public static int installation = 2131230778;

    public static int integration_pending = 2131230779;

    public static int invalid_years = 2131230780;

    public static int invitation_expired = 2131230781;

    public static int invitation_remaining = 2131230782;

    public static int join_session = 2131230783;

    public static int last_episode = 2131230784;

    public static int last_five_years = 2131230785;

    public static int loading = 2131230786;

    public static int main_cast = 2131230787;

    public static int many_episodes = 2131230788;

    public static int many_seasons = 2131230789;

    public static int miniseries = 2131230790;

    public static int miniseries_badge = 2131230791;

    public static int more_common_ground = 2131230792;

    public static int movie = 2131230793;

    public static int news_badge = 2131230795;

    public static int next_episode = 2131230796;

    public static int no_description = 2131230797;

    public static int no_matches = 2131230798;

    public static int no_preselected_viewers = 2131230799;

    public static int no_qr = 2131230800;

    public static int no_recommendations = 2131230801;

    public static int none_detected = 2131230802;

    public static int one_episode = 2131230804;

    public static int one_season = 2131230805;

    public static int open_app = 2131230806;

    public static int open_app_note = 2131230807;

    public static int pair_help = 2131230808;

    public static int pair_title = 2131230809;

    public static int privacy_help = 2131230810;

    public static int ranking_note = 2131230813;

    public static int rated_count = 2131230814;

    public static int rating_summary = 2131230815;

    public static int reality_badge = 2131230816;

    public static int recent = 2131230817;

    public static int recommendation_note = 2131230818;

    public static int reconnecting = 2131230819;

    public static int refresh = 2131230820;

    public static int refresh_invitation = 2131230821;

    public static int refresh_qr = 2131230822;

    public static int request_error = 2131230823;

    public static int resume_hint = 2131230824;

    public static int retry = 2131230825;

    public static int save_services = 2131230826;

    public static int saved_ratings_hint = 2131230827;

    public static int scan_qr = 2131230828;

    public static int scifi = 2131230829;

    public static int series = 2131230831;

    public static int server_help = 2131230832;

    public static int server_url = 2131230833;

    public static int service_note = 2131230834;

    public static int services = 2131230835;

    public static int session = 2131230836;

    public static int session_invite = 2131230837;

    public static int session_note = 2131230838;

    public static int settings = 2131230839;

    public static int setup = 2131230840;

    public static int shared_pick = 2131230841;

    public static int something_for_everyone = 2131230843;

    public static int start = 2131230844;

    public static int status_canceled = 2131230849;

    public static int status_ended = 2131230850;

    public static int status_ongoing = 2131230851;

    public static int status_pilot = 2131230852;

    public static int status_planned = 2131230853;

    public static int status_production = 2131230854;

    public static int talk_badge = 2131230857;

    public static int tmdb_attribution = 2131230859;

    public static int tmdb_logo = 2131230860;

    public static int type = 2131230863;

    public static int unlimited = 2131230864;

    public static int unpaired = 2131230865;

    public static int unrated = 2131230866;

    public static int viewers = 2131230867;

    public static int watch_together = 2131230868;

    public static int watch_trailer = 2131230869;

    public static int website_url = 2131230870;

    public static int welcome = 2131230871;

    public static int year = 2131230872;

    public static int year_from = 2131230873;

    public static int year_to = 2131230874;

    public static int year_with_series_note = 2131230875;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_MixFlix = 2131296263;
  }
}
