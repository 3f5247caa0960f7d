// Stand-in for the app's own backend server (not available): its endpoints, working on the data held in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

class Api {

    static class Req {
        final Map<String, String> params;
        final Map<String, List<String>> files;
        final String token;

        Req(Map<String, String> params, Map<String, List<String>> files, String token) {
            this.params = params;
            this.files = files;
            this.token = token;
        }

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    static class Fail extends RuntimeException {
        Fail(String code) {
            super(code);
        }
    }

    final JsonObject data;
    final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, JsonObject> tokens = new HashMap<String, JsonObject>();
    private final ImService im;
    private final Random random = new Random();

    Api(JsonObject data, ImService im) {
        this.data = data;
        this.im = im;
        for (String list : new String[]{"doctors", "patients"}) {
            for (JsonElement e : list(list)) {
                im.createAccount(s(e.getAsJsonObject(), "hxAccount"), s(e.getAsJsonObject(), "hxPassword"));
            }
        }
    }

    String call(String name, Req r) {
        JsonObject reply = new JsonObject();
        try {
            JsonElement detail = dispatch(name, r);
            reply.addProperty("result", "success");
            reply.add("detail", detail == null ? new JsonPrimitive("") : detail);
        } catch (Fail f) {
            reply.addProperty("result", "failure");
            reply.addProperty("detail", f.getMessage());
        }
        return reply.toString();
    }

    private JsonElement dispatch(String name, Req r) {
        JsonObject me;
        switch (name) {
            case "sendMessage.do": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(r.p("telephone"), code);
                System.out.println("stubserver: verification code for " + r.p("telephone") + ": " + code);
                return null;
            }
            case "register.do": {
                checkCode(r.p("account"), r.p("codeInput"));
                if (find("doctors", "telephone", r.p("account")) != null) {
                    throw new Fail("account_exist");
                }
                if (!r.p("invitedCode").isEmpty() && find("doctors", "inviteCode", r.p("invitedCode")) == null) {
                    throw new Fail("invited_code_error");
                }
                int id = nextId("doctors");
                JsonObject d = JsonParser.parseString("{\"gold\":0,\"coin\":0,\"money\":0,\"signAmount\":0,\"transAmount\":0,"
                        + "\"appraiseRate\":0,\"idFiles\":[],\"licenseFiles\":[],\"checkStatus\":\"unverified\"}").getAsJsonObject();
                d.addProperty("id", id);
                for (String key : new String[]{"headImage", "realname", "nickname", "sex", "department", "skill",
                        "introduction", "idNumber", "hospital", "profession"}) {
                    d.addProperty(key, "");
                }
                d.addProperty("account", r.p("account"));
                d.addProperty("telephone", r.p("account"));
                d.addProperty("password", r.p("password"));
                d.addProperty("hxAccount", "doc" + id);
                d.addProperty("hxPassword", Long.toHexString(random.nextLong()));
                d.addProperty("inviteCode", "Q" + (100000 + id));
                list("doctors").add(d);
                im.createAccount(s(d, "hxAccount"), s(d, "hxPassword"));
                return null;
            }
            case "login.do": {
                JsonObject d = find("doctors", "account", r.p("account"));
                if (d == null) {
                    throw new Fail("user_not_found");
                }
                if (!s(d, "password").equals(r.p("password"))) {
                    throw new Fail("login_failure");
                }
                JsonObject detail = new JsonObject();
                detail.add("doctor", doctorView(d));
                detail.add("token", JsonParser.parseString(issueToken(d)));
                return detail;
            }
            case "changePwd.do": {
                checkCode(r.p("account"), r.p("codeInput"));
                JsonObject d = find("doctors", "account", r.p("account"));
                if (d == null) {
                    throw new Fail("user_not_found");
                }
                d.addProperty("password", r.p("newPwd"));
                return null;
            }
            case "verifyCode.do":
                me(r);
                return new JsonPrimitive(r.p("code").equals(codes.get(r.p("phoneNum"))));
            case "getDepartments.do":
                me(r);
                return data.get("departments");
            case "getProfessions.do":
                me(r);
                return data.get("professions");
            case "findCustomerByHxAccount.do":
                return customer(me(r), r.p("hxAccount"));
            case "feedback.do":
                me = me(r);
                list("feedback").add(obj("doctorId", me.get("id"), "suggestion", r.p("suggestion"), "time", System.currentTimeMillis()));
                return null;
            case "updateDoctorInfo.do":
                me = me(r);
                if (!r.p("json").isEmpty()) {
                    merge(me, JsonParser.parseString(r.p("json")).getAsJsonObject());
                }
                if (r.files.containsKey("headimage")) {
                    me.addProperty("headImage", r.files.get("headimage").get(0));
                }
                return doctorView(me);
            case "findDoctor.do":
                return doctorView(me(r));
            case "authenDoctor.do": {
                me = me(r);
                JsonObject json = JsonParser.parseString(r.p("json")).getAsJsonObject();
                merge(me, json);
                me.add("hospitalDetail", obj("longitude", json.get("longitude"), "latitude", json.get("latitude")));
                for (String key : new String[]{"idFiles", "licenseFiles"}) {
                    List<String> sent = r.files.get(key);
                    JsonArray files = me.getAsJsonArray(key);
                    for (int i = 0; sent != null && i < sent.size(); i++) {
                        if (i < files.size()) {
                            files.set(i, new JsonPrimitive(sent.get(i)));
                        } else {
                            files.add(sent.get(i));
                        }
                    }
                }
                me.addProperty("checkStatus", "checking");
                return null;
            }
            case "addHospital.do": {
                me = me(r);
                JsonObject h = JsonParser.parseString(r.p("json")).getAsJsonObject();
                h.add("doctorId", me.get("id"));
                JsonArray all = list("tranHospitals");
                for (int i = all.size() - 1; i >= 0; i--) {
                    JsonObject o = all.get(i).getAsJsonObject();
                    if (id(o, "doctorId") == id(h, "doctorId") && id(o, "type") == id(h, "type") && id(o, "order") == id(h, "order")) {
                        all.remove(i);
                    }
                }
                all.add(h);
                return null;
            }
            case "getTranHospitals.do": {
                me = me(r);
                JsonObject detail = obj("upHos", new JsonArray(), "downHos", new JsonArray());
                for (int order = 1; order <= 3; order++) {
                    for (JsonObject h : mine("tranHospitals", "doctorId", me)) {
                        if (id(h, "order") == order) {
                            detail.getAsJsonArray(id(h, "type") == 2 ? "upHos" : "downHos").add(obj("name", h.get("hosName")));
                        }
                    }
                }
                return detail;
            }
            case "getGoldAndCoin.do":
                me = me(r);
                return obj("gold", me.get("gold"), "coin", me.get("coin"), "money", me.get("money"));
            case "getBindAccounts.do":
                return rows(mine("bindAccounts", "doctorId", me(r)));
            case "getCoinExchRecord.do":
                return page(rows(mine("coinRecords", "doctorId", me(r))), r);
            case "getGoldExchRecord.do":
                return page(rows(mine("goldRecords", "doctorId", me(r))), r);
            case "bindAlipayAccount.do":
            case "bindBankCardAccount.do": {
                me = me(r);
                String type = name.startsWith("bindAlipay") ? "alipay" : "bank";
                JsonObject other = find("bindAccounts", "account", r.p("account"));
                if (other != null && (id(other, "doctorId") != id(me, "id") || !type.equals(s(other, "type")))) {
                    throw new Fail(type.equals("bank") ? "areadyBind" : "areadyRegister");
                }
                JsonArray all = list("bindAccounts");
                for (int i = all.size() - 1; i >= 0; i--) {
                    JsonObject o = all.get(i).getAsJsonObject();
                    if (id(o, "doctorId") == id(me, "id") && type.equals(s(o, "type"))) {
                        all.remove(i);
                    }
                }
                all.add(obj("doctorId", me.get("id"), "type", type, "account", r.p("account"),
                        "realName", r.p("realName"), "bankName", r.p("bankName")));
                return null;
            }
            case "addFriends.do": {
                me = me(r);
                JsonObject other = find("doctors", "hxAccount", r.p("hxAccount"));
                if (other == null) {
                    throw new Fail("unknownError");
                }
                if (!friends(me, other)) {
                    list("friends").add(obj("doctorId", me.get("id"), "hxAccount", other.get("hxAccount")));
                    list("friends").add(obj("doctorId", other.get("id"), "hxAccount", me.get("hxAccount")));
                }
                return null;
            }
            case "createMark.do": {
                me = me(r);
                for (JsonObject m : mine("marks", "doctorId", me)) {
                    if (s(m, "hxAccount").equals(r.p("hxAccount"))) {
                        m.addProperty("mark", r.p("markContent"));
                        return null;
                    }
                }
                list("marks").add(obj("doctorId", me.get("id"), "hxAccount", r.p("hxAccount"), "mark", r.p("markContent")));
                return null;
            }
            case "searchDoctors.do": {
                me = me(r);
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonElement e : list("doctors")) {
                    JsonObject d = e.getAsJsonObject();
                    String text = s(d, "realname") + " " + s(d, "hospital") + " " + s(d, "department") + " " + s(d, "telephone");
                    if (d != me && text.contains(r.p("condition"))) {
                        found.add(d);
                    }
                }
                final double lon = Double.parseDouble(r.p("longitude")), lat = Double.parseDouble(r.p("latitude"));
                java.util.Collections.sort(found, new java.util.Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Double.compare(distance(a, lon, lat), distance(b, lon, lat));
                    }
                });
                JsonArray out = new JsonArray();
                for (JsonObject d : found) {
                    out.add(doctorRow(me, d));
                }
                return page(out, r);
            }
            case "findAllDoctors.do": {
                me = me(r);
                JsonArray out = new JsonArray();
                for (JsonElement e : list("doctors")) {
                    out.add(doctorRow(me, e.getAsJsonObject()));
                }
                return out;
            }
            case "findByTelephoneBook.do": {
                me = me(r);
                JsonElement book = JsonParser.parseString(r.p("json"));
                JsonArray out = new JsonArray();
                for (JsonElement e : list("doctors")) {
                    if (book.isJsonObject() && book.getAsJsonObject().has(s(e.getAsJsonObject(), "telephone"))) {
                        out.add(doctorRow(me, e.getAsJsonObject()));
                    }
                }
                return out;
            }
            case "getUpTranDoctors.do":
            case "getDownTranDoctors.do": {
                me = me(r);
                int type = name.startsWith("getUp") ? 2 : 3;
                JsonArray out = new JsonArray();
                for (JsonObject h : mine("tranHospitals", "doctorId", me)) {
                    for (JsonElement e : list("doctors")) {
                        JsonObject d = e.getAsJsonObject();
                        if (id(h, "type") == type && s(d, "hospital").equals(s(h, "hosName"))
                                && (r.p("hospital").matches("|null") || s(d, "hospital").equals(r.p("hospital")))
                                && (r.p("department").matches("|null") || s(d, "department").equals(r.p("department")))) {
                            out.add(doctorRow(me, d));
                        }
                    }
                }
                return page(out, r);
            }
            case "createTranRecord.do": {
                me = me(r);
                JsonObject t = JsonParser.parseString(r.p("json")).getAsJsonObject();
                t.add("userId", me.get("id"));
                t.addProperty("createTime", System.currentTimeMillis());
                list("transfers").add(t);
                return null;
            }
            case "getTranPatient.do":
                return page(patients(me(r), "transfers"), r);
            case "getTranRecordDoctor.do": {
                me = me(r);
                JsonArray out = new JsonArray();
                for (JsonElement e : list("transfers")) {
                    JsonObject t = e.getAsJsonObject();
                    if (id(t, "userId") == id(me, "id") || id(t, "toDoctorId") == id(me, "id")) {
                        out.add(obj("createTime", t.get("createTime"), "patientName", name("patients", t, "customerId"),
                                "recomDoctorName", name("doctors", t, "userId"), "acceptDoctorName", name("doctors", t, "toDoctorId")));
                    }
                }
                return page(out, r);
            }
            case "getSignPatient.do":
                return page(patients(me(r), "signs"), r);
            case "getReExamPatient.do":
                return page(patients(me(r), "reExams"), r);
            case "getReExamRecord.do": {
                JsonArray out = new JsonArray();
                for (JsonObject x : mine("reExams", "doctorId", me(r))) {
                    out.add(obj("patientName", name("patients", x, "patientId"), "doctorName", name("doctors", x, "doctorId"),
                            "diseaseName", x.get("diseaseName"), "createTime", x.get("createTime")));
                }
                return page(out, r);
            }
            case "getRelatePatients.do": {
                me = me(r);
                JsonArray friends = new JsonArray();
                for (JsonObject f : mine("friends", "doctorId", me)) {
                    friends.add(doctorRow(me, find("doctors", "hxAccount", s(f, "hxAccount"))));
                }
                return obj("signPatient", patients(me, "signs"), "tranPatient", patients(me, "transfers"),
                        "reExamPatient", patients(me, "reExams"), "friends", friends);
            }
            case "findSignCondition.do":
                return rows(mine("signConditions", "doctorId", me(r)));
            case "enableSignCondition.do": {
                me = me(r);
                JsonObject c = null;
                for (JsonObject x : mine("signConditions", "doctorId", me)) {
                    if (s(x, "period").equals(r.p("period"))) {
                        c = x;
                    }
                }
                if (c == null) {
                    c = obj("doctorId", me.get("id"), "period", Integer.parseInt(r.p("period")));
                    list("signConditions").add(c);
                }
                c.addProperty("gold", Integer.parseInt(r.p("gold")));
                c.addProperty("status", "1".equals(r.p("status")));
                return null;
            }
            case "enableReExam.do":
                me(r).addProperty("reExam", "1".equals(r.p("status")));
                return null;
            case "findAppraiseByDoctorId.do": {
                me(r);
                JsonObject detail = obj("appraises", new JsonArray(), "count0", 0, "count1", 0, "count2", 0, "count3", 0);
                for (JsonElement e : list("appraises")) {
                    JsonObject a = e.getAsJsonObject();
                    if (s(a, "doctorId").equals(r.p("doctorId"))) {
                        detail.addProperty("count0", detail.get("count0").getAsInt() + 1);
                        detail.addProperty("count" + s(a, "status"), detail.get("count" + s(a, "status")).getAsInt() + 1);
                        if ("0".equals(r.p("status")) || s(a, "status").equals(r.p("status"))) {
                            detail.getAsJsonArray("appraises").add(a);
                        }
                    }
                }
                detail.add("appraises", page(detail.getAsJsonArray("appraises"), r));
                return detail;
            }
            case "getMessage.do":
                return page(rows(mine("messages", "doctorId", me(r))), r);
            case "getRecordComments.do": {
                me(r);
                JsonArray out = new JsonArray();
                for (JsonElement e : list("comments")) {
                    if (s(e.getAsJsonObject(), "recordId").equals(r.p("recordId"))) {
                        out.add(e);
                    }
                }
                return out;
            }
            case "addRecordComment.do": {
                me = me(r);
                JsonObject c = JsonParser.parseString(r.p("json")).getAsJsonObject();
                c.addProperty("id", nextId("comments"));
                c.addProperty("time", System.currentTimeMillis());
                c.add("userId", me.get("id"));
                c.add("userImage", me.get("headImage"));
                c.add("userName", me.get("realname"));
                list("comments").add(c);
                return null;
            }
            case "findRecordById.do":
                me(r);
                return byId("records", r.p("id"));
            case "getHealthArchivesById.do":
                me(r);
                return byId("healthArchives", r.p("id"));
            default:
                System.out.println("stubserver: no endpoint " + name);
                throw new Fail("unknownError");
        }
    }

    private JsonObject customer(JsonObject me, String hxAccount) {
        JsonObject c = JsonParser.parseString("{\"headImage\":\"\",\"realname\":\"\",\"nickname\":\"\",\"sex\":\"\",\"age\":0,"
                + "\"department\":\"\",\"profession\":\"\",\"hospital\":\"\",\"introduction\":\"\",\"signStatus\":false,"
                + "\"remainDays\":0}").getAsJsonObject();
        JsonObject d = find("doctors", "hxAccount", hxAccount);
        JsonObject p = find("patients", "hxAccount", hxAccount);
        JsonObject who = d != null ? d : p;
        if (who == null) {
            throw new Fail("user_not_found");
        }
        for (Entry<String, JsonElement> e : who.entrySet()) {
            if (c.has(e.getKey())) {
                c.add(e.getKey(), e.getValue());
            }
        }
        c.addProperty("type", d != null ? "doctor" : "patient");
        c.addProperty("customerId", who.get("id").getAsInt());
        c.addProperty("mark", mark(me, hxAccount));
        JsonObject sign = sign(me, who);
        if (p != null && sign != null) {
            c.addProperty("signStatus", true);
            c.add("remainDays", sign.get("remainDays"));
        }
        return c;
    }

    private String mark(JsonObject me, String hxAccount) {
        for (JsonElement e : list("marks")) {
            JsonObject m = e.getAsJsonObject();
            if (id(m, "doctorId") == id(me, "id") && s(m, "hxAccount").equals(hxAccount)) {
                return s(m, "mark");
            }
        }
        return "";
    }

    private JsonObject sign(JsonObject doctor, JsonObject patient) {
        for (JsonElement e : list("signs")) {
            JsonObject sg = e.getAsJsonObject();
            if (id(sg, "doctorId") == id(doctor, "id") && id(sg, "patientId") == id(patient, "id")) {
                return sg;
            }
        }
        return null;
    }

    /** How far a doctor's hospital is from the searcher's position (nearest first; no hospital last). */
    private static double distance(JsonObject d, double lon, double lat) {
        if (!d.has("hospitalDetail")) {
            return Double.MAX_VALUE;
        }
        JsonObject h = d.getAsJsonObject("hospitalDetail");
        return Math.hypot(h.get("longitude").getAsDouble() - lon, h.get("latitude").getAsDouble() - lat);
    }

    private JsonObject doctorRow(JsonObject me, JsonObject d) {
        return obj("doctorId", d.get("id"), "hxAccount", d.get("hxAccount"), "friendStatus", friends(me, d),
                "headImage", d.get("headImage"), "doctorImage", d.get("headImage"), "realname", d.get("realname"),
                "doctorName", d.get("realname"), "nickname", d.get("nickname"), "hospital", d.get("hospital"),
                "hospitalName", d.get("hospital"), "department", d.get("department"), "profession", d.get("profession"),
                "doctorProfession", d.get("profession"), "doctorType", d.get("profession"));
    }

    private JsonArray patients(JsonObject me, String relation) {
        JsonArray out = new JsonArray();
        List<String> seen = new ArrayList<String>();
        for (JsonElement e : list(relation)) {
            JsonObject x = e.getAsJsonObject();
            String pid = s(x, x.has("patientId") ? "patientId" : "customerId");
            if ((id(x, "doctorId") == id(me, "id") || id(x, "userId") == id(me, "id") || id(x, "toDoctorId") == id(me, "id"))
                    && !seen.contains(pid)) {
                seen.add(pid);
                JsonObject p = byId("patients", pid);
                JsonObject sign = sign(me, p);
                out.add(obj("hxAccount", p.get("hxAccount"), "image", p.get("headImage"), "name", p.get("realname"),
                        "sex", p.get("sex"), "age", p.get("age"), "mark", mark(me, s(p, "hxAccount")),
                        "remainDays", sign == null ? 0 : sign.get("remainDays")));
            }
        }
        return out;
    }

    private boolean friends(JsonObject me, JsonObject other) {
        for (JsonObject f : mine("friends", "doctorId", me)) {
            if (s(f, "hxAccount").equals(s(other, "hxAccount"))) {
                return true;
            }
        }
        return false;
    }

    private String name(String list, JsonObject x, String key) {
        return s(byId(list, s(x, key)), "realname");
    }

    private JsonObject byId(String list, String id) {
        JsonObject o = find(list, "id", id);
        if (o == null) {
            throw new Fail("unknownError");
        }
        return o;
    }

    private List<JsonObject> mine(String list, String key, JsonObject me) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : list(list)) {
            if (id(e.getAsJsonObject(), key) == id(me, "id")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonArray rows(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) {
            out.add(o);
        }
        return out;
    }

    private static JsonArray page(JsonArray all, Req r) {
        int first = (r.p("page").isEmpty() ? 0 : Integer.parseInt(r.p("page"))) * 10;
        JsonArray out = new JsonArray();
        for (int i = first; i < all.size() && i < first + 10; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static void merge(JsonObject d, JsonObject json) {
        for (Entry<String, JsonElement> e : json.entrySet()) {
            if (d.has(e.getKey()) && d.get(e.getKey()).isJsonPrimitive() && d.getAsJsonPrimitive(e.getKey()).isString()) {
                d.add(e.getKey(), e.getValue());
            }
        }
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number
                    ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v == null ? "" : v.toString()));
        }
        return o;
    }

    private void checkCode(String phone, String code) {
        if (!code.equals(codes.get(phone))) {
            throw new Fail("auth_code_error");
        }
    }

    String issueToken(JsonObject doctor) {
        String header = new JsonPrimitive(Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong())).toString();
        tokens.put(header, doctor);
        return header;
    }

    private JsonObject me(Req r) {
        JsonObject d = r.token == null ? null : tokens.get(r.token);
        if (d == null) {
            throw new Fail("illegalLogin");
        }
        return d;
    }

    private static JsonObject doctorView(JsonObject d) {
        JsonObject v = d.deepCopy();
        v.remove("password");
        return v;
    }

    JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    JsonObject find(String list, String key, String value) {
        for (JsonElement e : list(list)) {
            if (s(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private int nextId(String list) {
        int max = 0;
        for (JsonElement e : list(list)) {
            max = Math.max(max, id(e.getAsJsonObject(), "id"));
        }
        return max + 1;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int id(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? -1 : e.getAsInt();
    }
}
