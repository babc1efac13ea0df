/*
 * Maps Russian UI strings to English at runtime, showing English only while a process-wide flag is
 * set. effective picks a language code from a saved choice and the system language tags, and
 * setEnglish stores whether English is wanted. t, f and locale read that flag on each call. The
 * table is filled once by the static initializer through put and only read afterwards, so lookups
 * take no lock. Keys are exact Russian text, so case, punctuation and spacing must match the
 * caller's string.
 */
package com.valtanor.core;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runtime translation of the app's Russian source strings into English.
 *
 * The Russian text is the lookup key, so English is purely additive: if a string has no entry the
 * Russian text is shown unchanged.
 */
public final class Tr {
  /**
   * Every member is static, and the private constructor blocks instances.
   */
  private Tr() {
  }

  /**
   * Volatile, so a write from setEnglish is seen by any thread calling english, t or locale
   * without synchronization. It defaults to false, so Russian shows until setEnglish(true) is
   * called.
   */
  private static volatile boolean englishEnabled;
  /**
   * Written only during class initialization. The JVM's class-initialization rules make those
   * entries visible to every thread that reads the map later.
   */
  private static final Map<String, String> englishStrings = new HashMap<>();

  /**
   * Resolves Russian or English from the saved choice, then from the system languages; falls back
   * to Russian.
   */
  public static String effective(String prefLanguage, List<String> systemLanguages) {
    // Only the exact lowercase codes count as a saved choice. Null or any other value falls
    // through to the system languages.
    if ("ru".equals(prefLanguage) || "en".equals(prefLanguage)) {
      return prefLanguage;
    }
    // Tags are checked in order, and the first one with at least two characters decides. A null
    // list or null tag throws. Example: ["x", "de-DE", "ru-RU"] skips "x" and returns "en" from
    // "de", never reaching "ru".
    for (String tag : systemLanguages) {
      String language = tag.length() >= 2 ? tag.substring(0, 2).toLowerCase(Locale.ROOT) : "";
      // These four codes map to Russian. Any other two-letter prefix, such as "fr" from "fr-CA",
      // gives English.
      if (language.equals("ru") || language.equals("uk") || language.equals("be") || language.equals("kk")) {
        return "ru";
      }
      // An empty code here comes only from a tag shorter than two characters, which is skipped
      // rather than deciding the result.
      if (!language.isEmpty()) {
        return "en";
      }
    }
    // No usable system language: Russian.
    return "ru";
  }

  /** Switches the UI language between English and Russian. */
  public static void setEnglish(boolean enabled) {
    englishEnabled = enabled;
  }

  /** True when the UI should show English. */
  public static boolean english() {
    return englishEnabled;
  }

  /** Locale matching the current UI language. */
  public static Locale locale() {
    // Depends only on the flag set through setEnglish, not on the code effective returned. A new
    // Russian locale is built on each call.
    return englishEnabled ? Locale.ENGLISH : new Locale("ru");
  }

  /** The English for {@code russian}, or {@code russian} itself when there is none / English is off. */
  public static String t(String russian) {
    // With English off, the key is returned unchanged even when a translation exists.
    if (!englishEnabled) {
      return russian;
    }
    // A string with no entry comes back as given. So does a null key, which HashMap accepts and
    // finds no value for.
    String english = englishStrings.get(russian);
    return english != null ? english : russian;
  }

  /** As {@link #t} but with positional {@code %1}, {@code %2}, … substitutions applied. */
  public static String f(String russian, Object... args) {
    String formatted = t(russian);
    // Placeholders are replaced from the highest index down so that "%1" does not eat the start of
    // "%10". With ten args, going upward would turn "%10" into the first argument followed by "0".
    // Placeholders with no matching argument stay as literal text, and null arguments print as
    // "null".
    for (int i = args.length; i >= 1; i--) {
      formatted = formatted.replace("%" + i, String.valueOf(args[i - 1]));
    }
    return formatted;
  }

  /** True when an English translation exists for {@code russian}. */
  public static boolean has(String russian) {
    // Checks the table only and ignores whether English is on, so it answers the same in both
    // languages.
    return englishStrings.containsKey(russian);
  }

  /**
   * A repeated Russian key overwrites the earlier English, so the last put for a key wins.
   */
  private static void put(String ru, String en) {
    englishStrings.put(ru, en);
  }

  static {
    // Equalizer & voice changer
    put("Эквалайзер телефона", "Phone equalizer");
    // Each Russian key must match the caller's literal character for character, or t falls back to
    // the Russian.
    put("Те же настройки, что в ROG VOICE на компьютере", "The same settings as ROG VOICE on the computer");
    put("Сбросить", "Reset");
    put("Готовые настройки", "Presets");
    put("Поиск: cs2, бас, наушники…", "Search: cs2, bass, headphones…");
    put("Если звук не меняется в каком-то приложении: Android разрешает эквалайзер для всего звука "
            + "не на всех телефонах — тогда он работает в плеерах, которые это поддерживают. "
            + "Другой эквалайзер, включённый одновременно, может перебивать этот.",
        "If the sound does not change in some app: not every phone lets an equalizer work on all "
            + "sound — then it works in the players that support it. Another equalizer switched on "
            + "at the same time may override this one.");
    put("Выключен — звук телефона без изменений.", "Off — the phone's sound is unchanged.");
    put("Включается…", "Switching on…");
    put("Работает для всего звука телефона.", "Works for all of the phone's sound.");
    // The %1 in the Russian must also appear in the English, because f substitutes into whichever
    // string t returns.
    put("Телефон не разрешил эквалайзер для всего звука — работает в плеерах: %1.",
        "The phone did not allow an equalizer for all sound — it works in players: %1.");
    put("Телефон не разрешил эквалайзер для всего звука. Он включится в плеерах, которые это "
            + "поддерживают, когда они начнут играть.",
        "The phone did not allow an equalizer for all sound. It will switch on in players that "
            + "support it once they start playing.");
    // Lookups are case-sensitive, so this key and the lowercase "своя настройка" below are
    // separate entries with their own English.
    put("Своя настройка", "Custom");
    put("Все", "All");
    put("Ничего не нашлось.", "Nothing found.");
    put("Эквалайзер", "Equalizer");
    put("своя настройка", "custom");
    put("Эквалайзер включён", "Equalizer is on");
    put("Выключить", "Turn off");
    // Short keys such as this one and "дБ" match only whole strings; t never translates part of a
    // longer text.
    put("к", "k");
    put("выкл.", "off");
    put("дБ", "dB");
    put("не подключено", "not connected");

    // Scaffold & settings
    put("Пульт", "Remote");
    put("Настройки", "Settings");
    put("Микрофона нет", "No microphone");
    put("Микрофон выключен", "Microphone is off");
    put("Микрофон включён", "Microphone is on");
    put("Добавьте микрофон в ROG VOICE на компьютере", "Add a microphone in ROG VOICE on the computer");
    put("Режим «нажми и говори» — микрофон работает, пока нажата клавиша",
        "Push-to-talk — the microphone works while the key is held");
    put("Нажмите, чтобы включить", "Tap to turn on");
    put("Нажмите, чтобы выключить", "Tap to turn off");

    // Remote
    put("Пульт для компьютера", "Remote for the computer");
    put("Микрофон, сцены и громкость ROG VOICE — с телефона. На компьютере: ROG VOICE → Настройки "
            + "→ «Окно и запуск» → включите «Управлять ROG VOICE с телефона». Телефон и компьютер "
            + "должны быть в одной сети Wi-Fi.",
        "ROG VOICE's microphone, scenes and volumes — from the phone. On the computer: ROG VOICE → "
            + "Settings → “Window & startup” → turn on “Control ROG VOICE from a phone”. The phone "
            + "and the computer must be on the same Wi-Fi.");
    put("Компьютеры в сети", "Computers on the network");
    put("подключали раньше", "used before");
    put("Ищу компьютеры в сети…", "Looking for computers…");
    put("Никого не нашёл. Проверьте, что на компьютере включено «Управлять ROG VOICE с телефона», "
            + "а брандмауэр компьютера разрешил ROG VOICE доступ к сети (Windows и macOS спрашивают при "
            + "первом включении).",
        "Nothing found. Check that “Control ROG VOICE from a phone” is on and that the computer’s "
            + "firewall allows ROG VOICE on the network (Windows and macOS ask the first time).");
    put("Нажмите «Искать», чтобы найти компьютер.", "Tap “Search” to find the computer.");
    put("Искать", "Search");
    put("Ввести адрес", "Enter address");
    put("Подключали раньше", "Used before");
    put("Адрес показан в ROG VOICE на компьютере: Настройки → «Окно и запуск», под кодом для "
            + "телефона.",
        "ROG VOICE on the computer shows the address: Settings → “Window & startup”, under the code "
            + "for the phone.");
    put("Адрес компьютера", "Computer's address");
    put("Подключить", "Connect");
    put("Отмена", "Cancel");
    // Texts used with f keep the same numbered placeholders in both languages, here the computer
    // named by %1.
    put("Подключаюсь к %1…", "Connecting to %1…");
    put("Неверный код — проверьте цифры на компьютере", "Wrong code — check the digits on the computer");
    put("Слишком много неверных кодов — подождите минуту", "Too many wrong codes — wait a minute");
    put("Компьютер забыл этот телефон — введите код ещё раз", "The computer forgot this phone — enter the code again");
    put("Код с компьютера", "Code from the computer");
    // Placeholders sit inside quotation marks in both languages, so the quotes are fixed text and
    // only %1 is substituted.
    put("Введите 6 цифр, которые показывает «%1»: ROG VOICE → Настройки → «Окно и запуск» → "
            + "«Код для телефона». Код нужен один раз.",
        "Enter the 6 digits “%1” shows: ROG VOICE → Settings → “Window & startup” → "
            + "“Code for the phone”. The code is needed once.");
    put("Нужно 6 цифр", "6 digits, please");
    put("Проверяю…", "Checking…");
    put("Компьютер не принимает подключение. Включите «Управлять ROG VOICE с телефона» в "
            + "настройках ROG VOICE («Окно и запуск»).",
        "The computer does not accept the connection. Turn on “Control ROG VOICE from a phone” in "
            + "ROG VOICE's settings (“Window & startup”).");
    put("Компьютер не отвечает. Проверьте, что телефон и компьютер в одной сети и брандмауэр "
            + "компьютера разрешил ROG VOICE.",
        "The computer does not answer. Check that the phone and the computer are on the same network "
            + "and the computer’s firewall allows ROG VOICE.");
    put("Компьютер с таким адресом не найден в сети.", "No computer with this address on the network.");
    put("Компьютер закрыл соединение: ROG VOICE закрыт или пульт выключен.",
        "The computer closed the connection: ROG VOICE was closed or the remote turned off.");
    put("Связь прервалась.", "The connection broke.");
    put("Нет связи с %1", "Lost %1");
    put("Не удалось подключиться к %1", "Could not connect to %1");
    put("Пробую снова…", "Trying again…");
    put("Другой компьютер", "Another computer");
    put("Повторить", "Retry");
    put("Сменить", "Change");
    put("Звук на компьютере сейчас не обрабатывается: движок ROG VOICE не запущен.",
        "The computer's sound is not being processed: the ROG VOICE engine is not running.");
    put("Вы говорите, а микрофон выключен", "You're talking, but the microphone is off");
    put("Сцены", "Scenes");
    put("Сцену включила игра (Настройки → «Игры» на компьютере)",
        "A game switched this scene on (Settings → “Games” on the computer)");

    put("Изменение голоса", "Voice changer");
    put("Эффекты голоса на микрофоне", "Voice effects on the microphone");

    // Settings headers & toggles
    put("Микрофоны", "Microphones");
    put("Программы", "Apps");
    put("Наушники и колонки", "Headphones and speakers");
    put("Ведите по фейдеру влево-вправо, двойное касание — 0 дБ.", "Slide a fader left or right; double-tap — 0 dB.");
    put("Язык", "Language");
    put("Как в системе", "As the system");
    put("Подключаться сразу", "Connect right away");
    put("При открытии — к компьютеру, к которому подключались последним", "On opening — to the computer used last");
    put("Уровни на фейдерах", "Levels on the faders");
    put("Громкость в реальном времени (немного больше трафика и батареи)",
        "Live levels (a little more traffic and battery)");
    put("Вибрация, если говорите в выключенный микрофон", "Vibrate when talking into a muted microphone");
    put("Телефон коротко вибрирует, когда компьютер слышит речь, а микрофон выключен",
        "A short buzz when the computer hears speech while the microphone is off");
    put("Не гасить экран", "Keep the screen on");
    put("Пока открыт «Пульт» и есть связь с компьютером", "While “Remote” is open and connected");

    put("Компьютеры", "Computers");

    put("Запас громкости", "Headroom");
    put("Чуть тише, зато подъём частот никогда не хрипит (как на компьютере)",
        "A little quieter, but boosts never distort (as on the computer)");
    put("Включать после перезагрузки", "Turn on after a restart");
    put("Если эквалайзер был включён", "If the equalizer was on");

    put("Общие", "General");
    put("Вибрация при нажатиях", "Haptic feedback");
    put("Лёгкий отклик кнопок и фейдеров", "A light tick from buttons and faders");

    // Only %1 is filled in at runtime; the rest, numbers included, is fixed text in both
    // languages.
    put("ROG VOICE для Android %1. Пульт работает с ROG VOICE 0.7.0 и новее на компьютере.",
        "ROG VOICE for Android %1. The remote works with ROG VOICE 0.7.0 or newer on the computer.");
    put("Забыть", "Forget");
    put("Пока ни одного. Подключите компьютер на вкладке «Пульт».",
        "None yet. Connect a computer on the “Remote” tab.");
  }
}
