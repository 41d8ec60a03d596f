/*
 * Replacement for the app's unreachable REST API (ApiService at INetworkController.API_ROOT_URL), for the
 * tests and the start example: its own small data (drug pages and their variants, pharmacies around Kyiv
 * and what each holds) and the answers worked out from it. Served by ReplacementServer.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Drug pages, variants, stores and stock, and the API answers computed from them. */
final class Catalogue {

    static final double CENTER_LAT = 50.45;
    static final double CENTER_LNG = 30.52;
    static final int STORE_COUNT = 230;
    /** The site the ad-hash lookup strips from a link before hashing (BannerWebClient). */
    static final String SITE = "http://pharmacy.example";

    /** One searchable drug page: a drug name and the variants sold under it. */
    static final class Page {
        final String id;
        final String name;
        final String path;
        final List<Variant> variants = new ArrayList<Variant>();

        Page(String id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    /** One variant of a drug: form, dose, pack, number in the pack, maker, sales count. */
    static final class Variant {
        final String id;
        final Page page;
        final String form;
        final String dose;
        final String pack;
        final String numb;
        final String make;
        final long sale;
        final double basePrice;
        /** Share of stores holding it; 1 means every store. */
        final double share;
        final List<Holding> holdings = new ArrayList<Holding>();

        Variant(String id, Page page, String form, String dose, String pack, String numb, String make,
                long sale, double basePrice, double share) {
            this.id = id;
            this.page = page;
            this.form = form;
            this.dose = dose;
            this.pack = pack;
            this.numb = numb;
            this.make = make;
            this.sale = sale;
            this.basePrice = basePrice;
            this.share = share;
        }
    }

    static final class Store {
        final String id;
        final String[] chain;
        final int number;
        final double lat;
        final double lng;
        final String[] street;
        final int house;
        final boolean allDay;
        final String phoneCont;
        final String phoneSale;
        final long updt;

        Store(String id, String[] chain, int number, double lat, double lng, String[] street, int house,
              boolean allDay, String phoneCont, String phoneSale, long updt) {
            this.id = id;
            this.chain = chain;
            this.number = number;
            this.lat = lat;
            this.lng = lng;
            this.street = street;
            this.house = house;
            this.allDay = allDay;
            this.phoneCont = phoneCont;
            this.phoneSale = phoneSale;
            this.updt = updt;
        }
    }

    /** A store's stock of one variant. */
    static final class Holding {
        final Store store;
        final float price;
        final float quant;

        Holding(Store store, float price, float quant) {
            this.store = store;
            this.price = price;
            this.quant = quant;
        }
    }

    /** Chains: Russian mark, Ukrainian mark, logo file name as the API gives it. */
    private static final String[][] CHAINS = {
            {"Аптека Здоровье", "Аптека Здоров'я", "zdorovie.png"},
            {"Фарм-Плюс", "Фарм-Плюс", "farmplus.jpg"},
            {"Лекарь", "Лікар", "lekar.png"},
            {"Зелёный крест", "Зелений хрест", "green_cross.gif"},
            {"Семейная аптека", "Сімейна аптека", "family.png"},
    };

    private static final String[][] STREETS = {
            {"ул. Крещатик", "вул. Хрещатик"},
            {"ул. Саксаганского", "вул. Саксаганського"},
            {"ул. Большая Васильковская", "вул. Велика Васильківська"},
            {"бул. Леси Украинки", "бул. Лесі Українки"},
            {"ул. Антоновича", "вул. Антоновича"},
            {"просп. Бажана", "просп. Бажана"},
            {"ул. Драгоманова", "вул. Драгоманова"},
            {"просп. Оболонский", "просп. Оболонський"},
            {"ул. Братиславская", "вул. Братиславська"},
            {"просп. Голосеевский", "просп. Голосіївський"},
            {"ул. Ярославская", "вул. Ярославська"},
            {"просп. Науки", "просп. Науки"},
    };

    /** E-mail of the contacts page, also named by the partnership page. */
    private static final String EMAIL = "info@pharmacy.example";

    /** Social links of the contacts page: name, link, icon. */
    private static final String[][] SOCIAL = {
            {"Facebook", "https://facebook.com/pharmacy.example", "social_facebook.png"},
            {"Twitter", "https://twitter.com/pharmacy_example", "social_twitter.png"},
            {"Instagram", "https://instagram.com/pharmacy.example", "social_instagram.png"},
            {"YouTube", "https://youtube.com/pharmacy-example", "social_youtube.png"},
    };

    final List<Page> pages = new ArrayList<Page>();
    final Map<String, Page> pagesById = new LinkedHashMap<String, Page>();
    final Map<String, Page> pagesByHash = new LinkedHashMap<String, Page>();
    final Map<String, Variant> variants = new LinkedHashMap<String, Variant>();
    final List<Store> stores = new ArrayList<Store>();
    final Map<String, Store> storesById = new LinkedHashMap<String, Store>();
    /** Logo and icon names (lower case, ".png") that /pict/ serves. */
    final List<String> pictures = new ArrayList<String>();

    private final Map<String, List<JsonObject>> buffers = new ConcurrentHashMap<String, List<JsonObject>>();
    private final AtomicInteger bufferSeq = new AtomicInteger();

    Catalogue() {
        Page p = page("p1", "Парацетамол|Парацетамол", "/drug/paracetamol");
        variant(p, "i101", "таблетки|таблетки", "500 мг", "блистер|блістер", "10", "ФармаЛайн", 950, 12.40, 1.0);
        variant(p, "i102", "таблетки|таблетки", "500 мг", "блистер|блістер", "20", "БиоХим", 420, 21.90, 0.35);
        variant(p, "i103", "таблетки|таблетки", "200 мг", "блистер|блістер", "10", "ФармаЛайн", 180, 8.75, 0.25);
        variant(p, "i104", "сироп|сироп", "120 мг/5 мл", "флакон|флакон", "1", "БиоХим", 260, 46.50, 0.3);
        variant(p, "i105", "суппозитории|супозиторії", "100 мг", "упаковка|упаковка", "10", "МедСинтез", 40, 38.20, 0.1);

        p = page("p2", "Ибупрофен|Ібупрофен", "/drug/ibuprofen");
        variant(p, "i201", "таблетки|таблетки", "200 мг", "блистер|блістер", "10", "ФармаЛайн", 610, 18.30, 0.4);
        variant(p, "i202", "таблетки|таблетки", "400 мг", "блистер|блістер", "10", "ЗдравФарм", 330, 29.60, 0.3);
        variant(p, "i203", "суспензия|суспензія", "100 мг/5 мл", "флакон|флакон", "1", "МедСинтез", 150, 64.00, 0.2);
        variant(p, "i204", "гель|гель", "5 %", "туба|туба", "1", "ЗдравФарм", 90, 57.80, 0.15);

        p = page("p3", "Аспирин|Аспірин", "/drug/aspirin");
        variant(p, "i301", "таблетки|таблетки", "500 мг", "блистер|блістер", "10", "БиоХим", 380, 15.10, 0.35);
        variant(p, "i302", "таблетки|таблетки", "100 мг", "блистер|блістер", "30", "БиоХим", 520, 33.40, 0.3);
        variant(p, "i303", "таблетки шипучие|таблетки шипучі", "500 мг", "туба|туба", "10", "МедСинтез", 140, 71.25, 0.15);

        p = page("p4", "Дротаверин|Дротаверин", "/drug/drotaverine");
        variant(p, "i401", "таблетки|таблетки", "40 мг", "блистер|блістер", "20", "ФармаЛайн", 470, 24.90, 0.35);
        variant(p, "i402", "раствор для инъекций|розчин для ін'єкцій", "20 мг/мл", "ампула|ампула", "5", "ЗдравФарм", 60, 52.30, 0.1);

        p = page("p5", "Цитрамон|Цитрамон", "/drug/citramon");
        variant(p, "i501", "таблетки|таблетки", "", "блистер|блістер", "6", "ФармаЛайн", 300, 6.20, 0.3);
        variant(p, "i502", "таблетки|таблетки", "", "блистер|блістер", "10", "БиоХим", 210, 9.80, 0.25);

        p = page("p6", "Амоксициллин|Амоксицилін", "/drug/amoxicillin");
        variant(p, "i601", "капсулы|капсули", "500 мг", "блистер|блістер", "16", "МедСинтез", 230, 58.70, 0.2);
        variant(p, "i602", "таблетки|таблетки", "1000 мг", "блистер|блістер", "12", "ЗдравФарм", 120, 96.40, 0.15);
        variant(p, "i603", "порошок для суспензии|порошок для суспензії", "250 мг/5 мл", "флакон|флакон", "1", "МедСинтез", 80, 74.90, 0.1);

        p = page("p7", "Лоратадин|Лоратадин", "/drug/loratadine");
        variant(p, "i701", "таблетки|таблетки", "10 мг", "блистер|блістер", "10", "БиоХим", 190, 27.50, 0.015);

        p = page("p8", "Ксилометазолин|Ксилометазолін", "/drug/xylometazoline");
        variant(p, "i801", "спрей назальный|спрей назальний", "0,1 %", "флакон|флакон", "1", "ЗдравФарм", 70, 44.00, 0.0);

        Random rnd = new Random(20170501L);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < STORE_COUNT; i++) {
            // Evenly over a disc of 12 km around the centre of Kyiv.
            double r = 12.0 * Math.sqrt(rnd.nextDouble());
            double a = 2 * Math.PI * rnd.nextDouble();
            double lat = CENTER_LAT + r * Math.cos(a) / 111.32;
            double lng = CENTER_LNG + r * Math.sin(a) / (111.32 * Math.cos(Math.toRadians(CENTER_LAT)));
            String id = String.valueOf(1001 + i);
            Store s = new Store(id, CHAINS[i % CHAINS.length], i / CHAINS.length + 1,
                    round(lat, 6), round(lng, 6), STREETS[rnd.nextInt(STREETS.length)], 1 + rnd.nextInt(120),
                    rnd.nextInt(6) == 0,
                    String.format(Locale.US, "+380 44 %03d %02d %02d", 200 + rnd.nextInt(800), rnd.nextInt(100), rnd.nextInt(100)),
                    String.format(Locale.US, "+380 67 %03d %02d %02d", 100 + rnd.nextInt(900), rnd.nextInt(100), rnd.nextInt(100)),
                    now - 60L * (5 + rnd.nextInt(60 * 30)));
            stores.add(s);
            storesById.put(id, s);
        }
        for (Variant v : variants.values()) {
            for (Store s : stores) {
                if (v.share >= 1.0 || rnd.nextDouble() < v.share) {
                    float price = (float) round(v.basePrice * (0.9 + 0.3 * rnd.nextDouble()), 2);
                    float quant = rnd.nextInt(20) == 0 ? 0.5f : 1 + rnd.nextInt(30);
                    v.holdings.add(new Holding(s, price, quant));
                }
            }
        }
        for (String[] chain : CHAINS) {
            pictures.add(pictureName(chain[2]));
        }
        for (String[] social : SOCIAL) {
            pictures.add(pictureName(social[2]));
        }
    }

    private Page page(String id, String names, String path) {
        Page p = new Page(id, names, path);
        pages.add(p);
        pagesById.put(id, p);
        pagesByHash.put(sha1(path.toLowerCase(Locale.ROOT)), p);
        return p;
    }

    private void variant(Page p, String id, String form, String dose, String pack, String numb, String make,
                         long sale, double basePrice, double share) {
        Variant v = new Variant(id, p, form, dose, pack, numb, make, sale, basePrice, share);
        p.variants.add(v);
        variants.put(id, v);
    }

    static String pick(String pair, boolean ua) {
        int bar = pair.indexOf('|');
        if (bar < 0) return pair;
        return ua ? pair.substring(bar + 1) : pair.substring(0, bar);
    }

    /** The name under which /pict/ serves a logo, as the app asks for it (lower case, ".png"). */
    static String pictureName(String logo) {
        return logo.toLowerCase(Locale.ROOT).replace(".jpg", ".png").replace(".jpeg", ".png").replace(".gif", ".png");
    }

    static double round(double value, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(value * f) / f;
    }

    static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    JsonObject variantOf(Page p, boolean ua) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", pick(p.name, ua));
        o.addProperty("path", p.path);
        return o;
    }

    /** /page/by-text/{text}: pages whose Russian or Ukrainian name holds the text; prefix matches first. */
    JsonArray search(String text, boolean ua) {
        final String t = text.trim().toLowerCase(Locale.ROOT);
        List<Page> found = new ArrayList<Page>();
        if (t.length() > 0) {
            for (Page p : pages) {
                if (pick(p.name, false).toLowerCase(Locale.ROOT).contains(t)
                        || pick(p.name, true).toLowerCase(Locale.ROOT).contains(t)) {
                    found.add(p);
                }
            }
        }
        Collections.sort(found, new Comparator<Page>() {
            @Override
            public int compare(Page a, Page b) {
                String na = pick(a.name, ua).toLowerCase(Locale.ROOT);
                String nb = pick(b.name, ua).toLowerCase(Locale.ROOT);
                boolean pa = na.startsWith(t);
                boolean pb = nb.startsWith(t);
                if (pa != pb) return pa ? -1 : 1;
                return na.compareTo(nb);
            }
        });
        JsonArray result = new JsonArray();
        for (Page p : found) {
            result.add(variantOf(p, ua));
        }
        return result;
    }

    /** /item/by-page/{id_page}: the page's variants with the average price over the stores holding each. */
    JsonArray drugList(Page p, boolean ua) {
        JsonArray result = new JsonArray();
        for (Variant v : p.variants) {
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id);
            o.addProperty("name", pick(p.name, ua));
            o.addProperty("form", pick(v.form, ua));
            o.addProperty("dose", v.dose);
            o.addProperty("pack", pick(v.pack, ua));
            o.addProperty("numb", v.numb);
            o.addProperty("make", v.make);
            if (!v.holdings.isEmpty()) {
                double sum = 0;
                for (Holding h : v.holdings) {
                    sum += h.price;
                }
                o.addProperty("avgp", String.format(Locale.US, "%.2f", sum / v.holdings.size()));
            }
            o.addProperty("sale", v.sale);
            result.add(o);
        }
        return result;
    }

    JsonObject drugInfo(Variant v) {
        JsonObject o = new JsonObject();
        o.addProperty("link", SITE + v.page.path + "?item=" + v.id);
        return o;
    }

    JsonObject shop(Store s, boolean ua) {
        JsonObject o = new JsonObject();
        String mark = ua ? s.chain[1] : s.chain[0];
        o.addProperty("name", mark + " №" + s.number);
        o.addProperty("mark", mark);
        o.addProperty("logo", s.chain[2]);
        o.addProperty("city", ua ? "Київ" : "Киев");
        o.addProperty("street", (ua ? s.street[1] : s.street[0]) + ", " + s.house);
        o.addProperty("mode", s.allDay ? (ua ? "Цілодобово" : "Круглосуточно")
                : (ua ? "Пн-Пт 08:00-21:00, Сб-Нд 09:00-20:00" : "Пн-Пт 08:00-21:00, Сб-Вс 09:00-20:00"));
        o.addProperty("phone_cont", s.phoneCont);
        o.addProperty("phone_sale", s.phoneSale);
        o.addProperty("updt", s.updt);
        return o;
    }

    /**
     * /prop/nearest/{id_item}/{lat,lng}/{limit}: the stores holding the variant, nearest first. When more
     * stores hold it than the limit, the whole sorted list is kept in a buffer whose id goes in the reply's
     * X-Geoapt-Buffer header (returned as bufferId[0]), for /prop/nearest-buf to page through.
     */
    JsonArray nearest(Variant v, final double lat, final double lng, int limit, String[] bufferId) {
        List<Holding> sorted = new ArrayList<Holding>(v.holdings);
        Collections.sort(sorted, new Comparator<Holding>() {
            @Override
            public int compare(Holding a, Holding b) {
                return Double.compare(distance(lat, lng, a.store.lat, a.store.lng),
                        distance(lat, lng, b.store.lat, b.store.lng));
            }
        });
        List<JsonObject> markers = new ArrayList<JsonObject>();
        for (Holding h : sorted) {
            JsonObject o = new JsonObject();
            o.addProperty("i", h.store.id);
            o.addProperty("l", h.store.chain[2]);
            o.addProperty("q", h.quant);
            o.addProperty("p", h.price);
            JsonArray g = new JsonArray();
            g.add(h.store.lat);
            g.add(h.store.lng);
            o.add("g", g);
            markers.add(o);
        }
        if (markers.size() > limit) {
            String id = "buf" + bufferSeq.incrementAndGet() + "-" + v.id;
            buffers.put(id, markers);
            bufferId[0] = id;
        }
        return slice(markers, 0, limit);
    }

    /** /prop/nearest-buf/{buffer}/{start,stop}: markers start (inclusive) to stop (exclusive); null for an unknown buffer. */
    JsonArray fromBuffer(String bufferId, int start, int stop) {
        List<JsonObject> markers = buffers.get(bufferId);
        return markers == null ? null : slice(markers, start, stop);
    }

    private static JsonArray slice(List<JsonObject> markers, int start, int stop) {
        JsonArray result = new JsonArray();
        for (int i = Math.max(0, start); i < Math.min(stop, markers.size()); i++) {
            result.add(markers.get(i));
        }
        return result;
    }

    JsonObject contacts(boolean ua) {
        JsonObject o = new JsonObject();
        o.addProperty("addr", ua ? "м. Київ, вул. Саксаганського, 41, офіс 12" : "г. Киев, ул. Саксаганского, 41, офис 12");
        o.addProperty("phone", "+380 44 590 12 34");
        o.addProperty("email", EMAIL);
        JsonArray social = new JsonArray();
        for (int i = 0; i < SOCIAL.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("id", i + 1);
            s.addProperty("name", SOCIAL[i][0]);
            s.addProperty("link", SOCIAL[i][1]);
            s.addProperty("icon", SOCIAL[i][2]);
            social.add(s);
        }
        o.add("social", social);
        return o;
    }

    String aboutPage(boolean ua) {
        int held = 0;
        for (Variant v : variants.values()) {
            if (!v.holdings.isEmpty()) held++;
        }
        String body = ua
                ? "<h2>Про сервіс</h2><p>Геоаптека показує на мапі аптеки, де є потрібні ліки, з цінами та залишками.</p>"
                + "<p>У довіднику " + pages.size() + " препаратів у " + variants.size() + " формах випуску, з них "
                + held + " є в наявності, у " + stores.size() + " аптеках " + CHAINS.length + " мереж Києва.</p>"
                + "<p>Ліки можна замовити в обраній аптеці за номером телефону.</p>"
                : "<h2>О сервисе</h2><p>Геоаптека показывает на карте аптеки, где есть нужное лекарство, с ценами и остатками.</p>"
                + "<p>В справочнике " + pages.size() + " препаратов в " + variants.size() + " формах выпуска, из них "
                + held + " есть в наличии, в " + stores.size() + " аптеках " + CHAINS.length + " сетей Киева.</p>"
                + "<p>Лекарство можно заказать в выбранной аптеке по номеру телефона.</p>";
        return html(ua, ua ? "Про нас" : "О нас", body);
    }

    String cooperationPage(boolean ua) {
        String body = ua
                ? "<h2>Співпраця</h2><p>Аптеки та мережі, які бажають показувати свої залишки й приймати замовлення, "
                + "пишіть на <a href=\"mailto:" + EMAIL + "\">" + EMAIL + "</a>.</p>"
                + "<p>Зараз у сервісі " + stores.size() + " аптек " + CHAINS.length + " мереж.</p>"
                : "<h2>Сотрудничество</h2><p>Аптеки и сети, желающие показывать свои остатки и принимать заказы, "
                + "пишите на <a href=\"mailto:" + EMAIL + "\">" + EMAIL + "</a>.</p>"
                + "<p>Сейчас в сервисе " + stores.size() + " аптек " + CHAINS.length + " сетей.</p>";
        return html(ua, ua ? "Співпраця" : "Сотрудничество", body);
    }

    static String html(boolean ua, String title, String body) {
        return "<!DOCTYPE html><html lang=\"" + (ua ? "uk" : "ru") + "\"><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body>" + body + "</body></html>";
    }
}
