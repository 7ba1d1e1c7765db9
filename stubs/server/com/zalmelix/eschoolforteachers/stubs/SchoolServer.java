// Stand-in for the school's web server: a small HTTP server on 127.0.0.1 that keeps its state in
// memory, seeded from school-server.json, and does the work of the pages the app calls (SERVER.md).
package com.zalmelix.eschoolforteachers.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SchoolServer {
    public static final String[] HOMEWORK_KEYS = {"Id", "SubjectId", "UserId", "Subject", "Code", "Details",
            "Picture1", "Picture2", "Picture3", "File1", "File2", "File3", "Status"};

    public HttpServer server;
    public JSONObject seed;
    public JSONArray staff;
    public Map<Integer, String> subjects = new HashMap<>();
    public Set<String> holidays = new HashSet<>();
    public Map<String, String[]> pins = new HashMap<>();
    public Map<String, String> lastPins = new HashMap<>();
    public Set<String> verified = new HashSet<>();
    public List<JSONObject> leaves = new ArrayList<>();
    public List<JSONObject> homework = new ArrayList<>();
    public Map<String, byte[]> files = new HashMap<>();
    public List<String> requests = new ArrayList<>();
    public Map<String, Map<String, String>> lastRequests = new HashMap<>();
    public Random random = new Random();
    public int nextId = 201;

    public static SchoolServer start() {
        SchoolServer s = new SchoolServer();
        try (InputStream in = SchoolServer.class.getResourceAsStream("/school-server.json")) {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{SERVER}", s.baseUrl());
            s.seed = new JSONObject(text);
            s.staff = s.seed.getJSONArray("Staff");
            for (int i = 0; i < s.staff.length(); i++) {
                JSONArray classes = s.staff.getJSONObject(i).getJSONArray("Classes");
                for (int j = 0; j < classes.length(); j++) {
                    JSONArray list = classes.getJSONObject(j).getJSONArray("Subjects");
                    for (int k = 0; k < list.length(); k++) s.subjects.put(list.getJSONObject(k).getInt("Id"), list.getJSONObject(k).getString("Name"));
                }
            }
            JSONArray days = s.seed.getJSONArray("Holidays");
            for (int i = 0; i < days.length(); i++) s.holidays.add(days.getString(i));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        s.server.createContext("/api/", s::handle);
        s.server.start();
        System.out.println("SchoolServer running at " + s.baseUrl());
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public synchronized String lastPin(String mobile) {
        return lastPins.get(mobile);
    }

    public synchronized String accountId(String mobile) {
        JSONObject t = teacher(null, mobile, null);
        return t == null ? null : t.optString("AccountId");
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Map<String, String> lastRequest(String page) {
        return lastRequests.get(page);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/api/".length());
        requests.add(page);
        if (page.startsWith("files/") || page.startsWith("images/")) {
            byte[] data = page.startsWith("files/") ? files.get(page.substring("files/".length())) : image(page);
            System.out.println("SchoolServer GET " + page + (data == null ? " -> 404" : ""));
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String type = URLConnection.guessContentTypeFromName(page);
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
            exchange.close();
            return;
        }
        Map<String, String> f = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            f.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        lastRequests.put(page, f);
        StringBuilder log = new StringBuilder("SchoolServer " + exchange.getRequestMethod() + " " + page);
        for (Map.Entry<String, String> e : f.entrySet()) {
            String v = e.getValue();
            log.append(" ").append(e.getKey()).append("=").append(e.getKey().endsWith("Data") && v.length() > 20 ? v.substring(0, 20) + "...(" + v.length() + " chars)" : v);
        }
        String out;
        int code = 200;
        try {
            JSONObject reply = page(page, f);
            if (reply == null) {
                code = 404;
                reply = error("Unknown page");
            }
            out = reply.toString();
            log.append(" -> ").append(reply.getString("Status")).append(reply.has("Message") ? ": " + reply.getString("Message") : "");
        } catch (Exception e) {
            out = "{\"Status\":\"Error\",\"Message\":\"Invalid request\"}";
            log.append(" -> ").append(e);
        }
        System.out.println(log);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public JSONObject page(String page, Map<String, String> f) throws Exception {
        String mobile = get(f, "MobileNo");
        switch (page) {
            case "version.php":
                return ok().put("Version", seed.getString("Version")).put("Code", seed.getString("Code"));
            case "schools.php":
                return ok().put("Schools", seed.getJSONArray("Schools"));
            case "login.php": {
                JSONObject t = teacher(null, get(f, "Username"), f.get("Gender"));
                if (t == null || t.optString("Password").isEmpty() || !t.getString("Password").equals(get(f, "Password")))
                    return error("Invalid Username or Password");
                JSONObject r = ok().put("Username", t.getString("MobileNo")).put("Gender", t.getString("Gender"))
                        .put("AccountId", t.getString("AccountId")).put("Blog", seed.getString("Blog"))
                        .put("Events", seed.getString("Events")).put("Edit", seed.getString("Edit"));
                for (String key : new String[]{"Name", "EmployeeId", "Department", "Designation", "Picture"}) r.put(key, t.getString(key));
                return r.put("LeaveTypes", seed.getJSONArray("LeaveTypes")).put("Classes", t.getJSONArray("Classes"));
            }
            case "generate-pin-code.php": {
                JSONObject t = teacher(get(f, "CnicNo"), mobile, get(f, "Gender"));
                if (t == null || !t.getString("EmployeeId").equalsIgnoreCase(get(f, "EmployeeId")))
                    return error("Your details do not match the school's record, please contact school office");
                if (!t.optString("AccountId").isEmpty())
                    return error("An Account already exists for this Mobile Number, please Login");
                return newPin("setup:", mobile);
            }
            case "generate-account-pin-code.php": {
                JSONObject t = teacher(get(f, "CnicNo"), mobile, get(f, "Gender"));
                if (t == null || t.optString("AccountId").isEmpty()) return error("No Account found for these details");
                return newPin("reset:", mobile);
            }
            case "verify-pin-code.php":
            case "verify-account-pin-code.php": {
                String kind = page.startsWith("verify-pin") ? "setup:" : "reset:";
                String[] pin = pins.get(kind + mobile);
                if (teacher(f.get("CnicNo"), mobile, get(f, "Gender")) == null || pin == null
                        || !pin[0].equals(get(f, "PinCode")) || !pin[1].equals(get(f, "Code")))
                    return error("Invalid PIN Code");
                pins.remove(kind + mobile);
                verified.add(kind + mobile);
                return ok();
            }
            case "setup-account.php":
            case "reset-password.php": {
                String kind = page.startsWith("setup") ? "setup:" : "reset:";
                JSONObject t = teacher(f.get("CnicNo"), mobile, get(f, "Gender"));
                if (t == null || !verified.remove(kind + mobile)) return error("Please verify your Mobile Number first");
                if (get(f, "Password").length() < 5) return error("The Password length should be minimum 5 characters");
                t.put("Password", get(f, "Password"));
                if (t.optString("AccountId").isEmpty()) t.put("AccountId", String.valueOf(nextId++));
                return ok();
            }
        }

        if (!page.matches("(homework|students|save-leave|save-homework|delete-homework)\\.php")) return null;
        String accountId = get(f, "AccountId");
        JSONObject t = accountId.isEmpty() ? null : teacher(null, null, null, accountId);
        if (page.equals("homework.php"))
            return (t == null ? error("Invalid Account") : homeworkList(f)).put("Holiday", holidays.contains(get(f, "Date")) ? "Y" : "N");
        if (t == null) return error("Invalid Account");
        switch (page) {
            case "students.php": {
                JSONArray list = seed.getJSONObject("Students").optJSONArray(get(f, "Class"));
                return ok().put("Students", list == null ? new JSONArray() : list);
            }
            case "save-leave.php": {
                JSONObject type = null;
                JSONArray types = seed.getJSONArray("LeaveTypes");
                for (int i = 0; i < types.length(); i++) if (types.getJSONObject(i).getString("Id").equals(get(f, "LeaveType"))) type = types.getJSONObject(i);
                String from = get(f, "FromDate"), to = get(f, "ToDate");
                if (type == null) return error("Please select the Leave Type");
                if (from.isEmpty() || to.isEmpty() || from.compareTo(to) > 0) return error("Please select the Leave Date(s)");
                if (get(f, "Details").trim().isEmpty()) return error("Please enter the Leave Details");
                leaves.add(new JSONObject().put("AccountId", accountId).put("Id", nextId++).put("Type", type.getString("Type"))
                        .put("FromDate", from).put("ToDate", to).put("Details", get(f, "Details")).put("Status", "Pending"));
                JSONArray list = new JSONArray();
                for (JSONObject leave : leaves) {
                    if (!leave.getString("AccountId").equals(accountId)) continue;
                    JSONObject l = new JSONObject(leave.toString());
                    l.remove("AccountId");
                    list.put(l);
                }
                return ok().put("Leaves", list);
            }
            case "save-homework.php":
                return saveHomework(f, accountId);
            case "delete-homework.php": {
                JSONObject hw = homework(get(f, "HomeworkId"));
                if (hw == null) return error("Homework not found");
                if (!hw.getString("UserId").equals(accountId)) return error("You can delete only your own Homework");
                homework.remove(hw);
                return ok().put("Index", number(get(f, "Index"))).put("Message", "Homework has been Deleted successfully");
            }
        }
        return null;
    }

    public JSONObject homeworkList(Map<String, String> f) throws Exception {
        int subject = number(get(f, "Subject"));
        JSONArray list = new JSONArray();
        for (JSONObject hw : homework) {
            if (!hw.getString("School").equals(get(f, "School")) || !hw.getString("Section").equals(get(f, "Class"))
                    || !hw.getString("Date").equals(get(f, "Date")) || (subject != 0 && hw.getInt("SubjectId") != subject)) continue;
            list.put(new JSONObject(hw, HOMEWORK_KEYS));
        }
        return ok().put("Homework", list);
    }

    public JSONObject saveHomework(Map<String, String> f, String accountId) throws Exception {
        int subject = number(get(f, "Subject"));
        String date = get(f, "Date");
        if (!subjects.containsKey(subject)) return error("Please select the Subject");
        if (get(f, "Details").trim().isEmpty()) return error("Please enter the Homework Details");
        if (date.isEmpty() || holidays.contains(date)) return error("Homework cannot be given on a Holiday");
        JSONObject hw;
        if (!get(f, "HomeworkId").isEmpty()) {
            hw = homework(get(f, "HomeworkId"));
            if (hw == null) return error("Homework not found");
            if (!hw.getString("UserId").equals(accountId)) return error("You can edit only your own Homework");
        } else {
            int id = nextId++;
            hw = new JSONObject().put("Id", id).put("UserId", accountId).put("Code", "HW-" + id).put("Status", "A")
                    .put("School", get(f, "School")).put("Section", get(f, "Section")).put("Date", date);
            homework.add(hw);
        }
        // A typed line break is stored as HTML, which the app shows and turns back into a newline.
        hw.put("SubjectId", subject).put("Subject", subjects.get(subject)).put("Details", get(f, "Details").replace("\n", "<br />"));
        // Each slot holds either a picture or a file, as the app's entry form reads them back.
        for (int i = 1; i <= 3; i++) {
            String name = get(f, "File" + i), url = name;
            if (f.containsKey("File" + i + "Data")) {
                int id = nextId++;
                files.put(id + "/" + name, Base64.getMimeDecoder().decode(get(f, "File" + i + "Data")));
                url = baseUrl() + "files/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            }
            boolean picture = name.replaceAll("[?#].*", "").replaceAll(".*\\.", "").toLowerCase().matches("jpg|jpeg|png|gif|bmp");
            hw.put("Picture" + i, picture ? url : "");
            hw.put("File" + i, picture ? "" : url);
        }
        return ok().put("Message", "Homework has been Saved successfully");
    }

    // The seed's pictures, kept beside this file under images/; null for an unknown one.
    public static byte[] image(String page) throws IOException {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/" + page)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    public JSONObject newPin(String kind, String mobile) throws Exception {
        String pin = String.format("%06d", random.nextInt(1000000));
        String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        pins.put(kind + mobile, new String[]{pin, code});
        lastPins.put(mobile, pin);
        System.out.println("PIN for " + mobile + ": " + pin);
        return ok().put("Code", code);
    }

    public JSONObject teacher(String cnic, String mobile, String gender) {
        return teacher(cnic, mobile, gender, null);
    }

    // Null arguments are not checked.
    public JSONObject teacher(String cnic, String mobile, String gender, String accountId) {
        for (int i = 0; i < staff.length(); i++) {
            JSONObject t = staff.optJSONObject(i);
            if ((cnic == null || cnic.equals(t.optString("CnicNo"))) && (mobile == null || mobile.equals(t.optString("MobileNo")))
                    && (gender == null || gender.equalsIgnoreCase(t.optString("Gender"))) && (accountId == null || accountId.equals(t.optString("AccountId"))))
                return t;
        }
        return null;
    }

    public JSONObject homework(String id) throws Exception {
        for (JSONObject hw : homework) if (hw.getString("Id").equals(id)) return hw;
        return null;
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("Status", "OK");
    }

    public static JSONObject error(String message) throws Exception {
        return new JSONObject().put("Status", "Error").put("Message", message);
    }

    public static String get(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    public static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
