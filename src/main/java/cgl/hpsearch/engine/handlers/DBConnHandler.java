package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.objects.DBConnSpec;
import cgl.hpsearch.engine.ActivityHandler;
import cgl.hpsearch.engine.URIBindings.DBReadHandler;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.OutputStream;

/**
 * Runs a DBResource: the query's result on the source JDBC URI is written to the dest URI.
 */
public class DBConnHandler extends ActivityHandler {
    private DBConnSpec spec;
    private OutputStream out;

    public void init(String parameter) throws Exception {
        spec = DBConnSpec.getFromXML(parameter);
        // The dest is opened at init, before run, so a topic dest is connected early.
        out = URIUtils.getOutputStream(spec.getDest());
    }

    public void run() throws Exception {
        DBReadHandler db = new DBReadHandler();
        db.Connect(spec.getSource());
        // getBytes uses the platform default charset.
        out.write(db.executeToString(spec.getQuery()).getBytes());
        // Closing out sends the EOS message when the dest is a topic, which ends its readers.
        out.close();
        db.close();
    }
}
