package com.milerix.ultra.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utilitário centralizado para requisições HTTP GET via HttpURLConnection.
 *
 * Configuração padrão: connectTimeout 5s / readTimeout 5s, sem cache.
 */
public final class DaltvHttpSafe {

    /** Executa GET na URL informada e retorna o corpo da resposta como String. */
    public static String get(String targetUrl) {
        // Null, like any failure, yields "", so callers cannot tell an error from an empty body.
        if (targetUrl == null) return "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");

            // A status of 400 or above makes getInputStream throw, which also yields "".
            InputStream inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            // readLine strips line breaks, so the lines of a multi-line body are joined with
            // nothing between them.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            bufferedReader.close();
            return stringBuilder.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
