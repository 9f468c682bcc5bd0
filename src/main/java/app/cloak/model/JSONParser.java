/*
 * Sends HTTP POST requests to server endpoints and hands back the response body as a string.
 * getJSONFromUrl drives HttpURLConnection itself: it writes a URL-encoded form body and joins
 * every response line. Every other method creates a MultipartUtility, adds its form fields in a
 * fixed order, calls finish(), and returns the last string of the list that finish() gives back.
 * The class keeps no fields, so calls share no state and each one sets up its own connection.
 * Errors are printed, not thrown. getJSONFromUrl then returns whatever it had read, and the others
 * return null.
 */
package app.cloak.model;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * No instance state exists, so one object can serve any number of calls, and the calls do not
 * affect each other.
 */
public class JSONParser
{
    /**
     * Posts the builder's query parameters as an application/x-www-form-urlencoded body and
     * returns the response lines joined together. Only the builder's encoded query is used; its
     * scheme, authority and path are ignored, so url alone decides where the request goes. An
     * empty string comes back when the request fails before any line is read, and a partial body
     * comes back when reading stops partway.
     */
    public String getJSONFromUrl(String url,Uri.Builder builder,String user_agent) {

        InputStream in = null;
        StringBuilder tempData = new StringBuilder();
        try {

            URL object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
           // doOutput must be true before getOutputStream is called; with it false,
           // getOutputStream throws ProtocolException and the catch below returns an empty string.
           con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header is set only for a non-null, non-empty agent; otherwise the connection's
            // default User-Agent stays in place.
            if (user_agent != null && !user_agent.equals("")) {
                con.setRequestProperty("User-Agent", user_agent);
            }
            con.setRequestMethod("POST");


            //get query from android side
            String query = builder.build().getEncodedQuery();


            //now write the output stream

            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The body has to be fully written and closed before getResponseCode runs, because
            // asking for the response is what completes the exchange.
            writer.close();
            os.close();

            // The status is only printed and does not choose a branch. For a status of 400 or
            // more, getInputStream throws IOException, so a 404 reply gives the caller an empty
            // string.
            int code=con.getResponseCode();
            System.out.println(" code hh : "+code);
            in= con.getInputStream();
            String line;
            // The reader uses the platform default charset, not the UTF-8 that was used to write
            // the request body.
            BufferedReader br = new BufferedReader( new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators and nothing is added back, so a two-line body
                // "abc" and "def" comes back as "abcdef".
                tempData.append(line);
            }


        } catch (Exception e) {
            // Any failure lands here, including a malformed url (MalformedURLException) or a null
            // builder (NullPointerException at build()). The method still returns what was
            // appended.
            e.printStackTrace();
        } finally {
            // in is still null when the failure happened before getInputStream, so only a response
            // stream that was actually opened gets closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return tempData.toString();
    }

    /**
     * Sends a multipart form with an optional filter pair followed by a page number. It returns
     * the last string from finish(), or null when the list is empty or anything throws.
     */
    public String getJSON(String url,String field,String value,String page, String user_agent) {
        final String charset = "UTF-8";


        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;
        try {

            MultipartUtility multipart = null;
            try {

                // If construction throws IOException, the exception is printed and multipart stays
                // null. The first addFormField then throws NullPointerException, and the outer
                // catch turns that into a null result. The other helpers built this way behave the
                // same.
                multipart = new MultipartUtility(url, charset,user_agent);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The pair is left out only when value is exactly the empty string. A null value
            // passes this test and still reaches addFormField. For example, value "music" sends
            // the pair (field, "music") and then page, while value "" sends page alone.
            if (!"".equals(value)) {
                System.out.println("category="+value);
                multipart.addFormField(field, value);

            }

            // page is always added, and always after the optional pair.
            multipart.addFormField("page", page);


            List<String> response = multipart.finish();

            String line=null;
            // Every returned string is printed, and line keeps only the last one. So a list ["a",
            // "b"] returns "b", and an empty list returns null.
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Always sends all five fields in this order, whether or not a value is null or empty. The
     * result follows the same rule as getJSON: the last string from finish(), or null.
     */
    public String getFeed(String url, String latitude, String longitude,String category, String id, String page,String user_agent) {
        final String charset = "UTF-8";


        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;
        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,user_agent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            multipart.addFormField("latitude", latitude);
            multipart.addFormField("longitude", longitude);
            multipart.addFormField("category", category);
            multipart.addFormField("id", id);
            multipart.addFormField("page", page);



            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Sends device_id then type with the caller's user agent. It returns the last string from
     * finish(), or null on an empty list or any exception.
     */
    public String getAuth(String url, String device_id, String type,String user_agent) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;
        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,user_agent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            multipart.addFormField("device_id", device_id);
            multipart.addFormField("type", type);


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Always builds with an empty user agent, so no caller agent reaches this request.
     */
    public String postJSON(String url, String field, String value,String file, String image) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,"");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null field makes equals throw NullPointerException, which the outer catch turns
            // into a null result. An empty field skips the pair.
            if (!field.equals("")) {
                multipart.addFormField(field, value);

            }
            // file and image form a plain name/value pair sent with addFormField, so image goes as
            // a text field value. changeAvatar, by contrast, uses addFilePart.
            multipart.addFormField(file, image);
            // An empty "test" field is always the last field sent.
            multipart.addFormField("test", "");


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Sends a single "id" field and returns the last response string, or null.
     */
    public String postReport(String url, String id) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            multipart.addFormField("id", id);
            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The caller chooses both the field name and its value, and exactly one pair is sent.
     */
    public String updateNoti(String url, String field,String value){
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,"");
            } catch (IOException e) {
                e.printStackTrace();
            }

            multipart.addFormField(field, value);

            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * No fields are added before finish(), so only url and user_agent differ from one call to the
     * next.
     */
    public String getJSONdata(String url, String user_agent) {
        final String charset = "UTF-8";


        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset, user_agent);
            } catch (IOException e) {
                e.printStackTrace();
            }


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String upload_post(String name, String category, String lat, String lng, String loc, String passcode,String share_type) {
        final String charset = "UTF-8";

        // The target comes from Utils.new_post, not from an argument.
        String requestURL = Utils.new_post;

        MultipartUtility multipart = null;
        try {
            multipart = new MultipartUtility(requestURL, charset,"");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed constructor leaves multipart null; the NullPointerException is caught and null
        // is returned.
        try {
            multipart.addFormField("name", name);
            multipart.addFormField("category", category);
            multipart.addFormField("latitude", lat);
            multipart.addFormField("longitude", lng);
            multipart.addFormField("location", loc);
            multipart.addFormField("passcode", passcode);
            // The seven fields always go in this order, null or empty values included.
            multipart.addFormField("share_type", share_type);

            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception ex) {
            // Only the exception's toString is printed here, unlike the stack traces printed
            // elsewhere; null is returned.
            System.err.println(ex);
        }
        return null;
    }
    /**
     * Posts the identity fields plus an empty "test" field to a fixed URL whose trailing '?' is
     * part of the string.
     */
    public String get_identityToken(String app_id,String nonce,String user_id, String first_name, String display_name, String last_name, String avatar_url) {
        final String charset = "UTF-8";

        // The endpoint is read from the cloak.token_url system property on every call, so setting
        // that property redirects later calls; the literal is used when the property is unset.
        String requestURL = System.getProperty("cloak.token_url", "https://token-service.example/layer-platform/tests/token.php?");

        MultipartUtility multipart = null;
        try {
            multipart = new MultipartUtility(requestURL, charset,"");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            multipart.addFormField("app_id", app_id);
            multipart.addFormField("nonce", nonce);
            multipart.addFormField("user_id", user_id);
            multipart.addFormField("first_name", first_name);
            multipart.addFormField("display_name", display_name);
            multipart.addFormField("last_name", last_name);
            multipart.addFormField("avatar_url", avatar_url);
            multipart.addFormField("test", "");

            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception ex) {
            System.err.println(ex);
        }
        return null;
    }
    public String update_about(String url, String value,String location, String user_agent) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,user_agent);
            } catch (IOException e) {
                e.printStackTrace();
            }


            // value is the field name and location is its value. update_about(url, "bio", "Hello",
            // ua) sends one pair named "bio" holding "Hello", then an empty "test" field.
            multipart.addFormField(value, location);
            multipart.addFormField("test", "");


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String changeName(String url, String name, String id) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {
                multipart = new MultipartUtility(url, charset, "");
            } catch (IOException e) {
                e.printStackTrace();
            }



            // The field names are the literals "field" and "value": name goes under "field" and id
            // under "value". So changeName(url, "city", "abc") sends field=city and value=abc.
            multipart.addFormField("field", name);
            multipart.addFormField(  "value" , id);


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String change_uname(String url, String username) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,"");
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Sends username followed by an empty "test" field, with an empty user agent.
            multipart.addFormField("username", username);
            multipart.addFormField("test", "");


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String changeLocation(String url,String latitude,String longitude,String Location) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,"");
            } catch (IOException e) {
                e.printStackTrace();
            }


            multipart.addFormField("latitude", latitude);
            multipart.addFormField("longitude", longitude);
            // The parameter Location supplies the value of the lowercase "location" field.
            multipart.addFormField("location", Location);


            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Uploads the file at the given path as the "Image" part.
     */
    public String changeAvatar(String url, String image) {
        final String charset = "UTF-8";
        // Creating a File does not touch the filesystem, so nothing here checks that the path
        // exists. Any failure from addFilePart or finish() is printed by the catch below, and null
        // is returned.
        File uploadImage = new File(image);
        MultipartUtility multipart = null;
        try {
            multipart = new MultipartUtility(url, charset,"");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            multipart.addFilePart("Image", uploadImage);

            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception ex) {
            System.err.println(ex);
        }
        return null;
    }

    public String cloak(String url, String value) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,"");
            } catch (IOException e) {
                e.printStackTrace();
            }


            // value is sent under the field name "id".
            multipart.addFormField("id", value);

            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }

    public String users(String url, String value) {
        final String charset = "UTF-8";

        StringBuilder tempData = new StringBuilder();
        InputStream in = null;
        boolean postRequest = false ;


        try {

            MultipartUtility multipart = null;
            try {

                multipart = new MultipartUtility(url, charset,"");
            } catch (IOException e) {
                e.printStackTrace();
            }


            multipart.addFormField("channel_url", value);
            // The same value goes under both "channel_url" and "test", so users(url, "c1") sends
            // channel_url=c1 and test=c1.
            multipart.addFormField("test", value);

            List<String> response = multipart.finish();

            String line=null;
            for (String x : response) {
                line=x;
                System.out.println(x);
            }
            return line;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postRequest) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }
}
