// Stand-in backend for the driver app, for runs and tests on this machine.
// parse-server is the real package (mounted at /parse); the lines route below stands in for the
// lines API (GET /request/publicget/lineInfoDriver), reading the Parse class LineNoInfo.
// Listens on 127.0.0.1:1337 only. Started and stopped by start.sh / stop.sh beside this file.

process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // no ./logs folder; must be set before the require

const express = require('express');
const { ParseServer } = require('parse-server');
const Parse = require('parse/node');

const APP_ID = 'driverapp';
const MASTER_KEY = process.env.MASTER_KEY || 'driverapp-master';
const SERVER_URL = 'http://127.0.0.1:1337/parse';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/driverapp';

async function main() {
  const parseServer = new ParseServer({
    appId: APP_ID,
    masterKey: MASTER_KEY,
    serverURL: SERVER_URL,
    databaseURI: DATABASE_URI,
    allowClientClassCreation: true, // the app creates BusNow rows and queries AccessCode before they exist
  });
  await parseServer.start();

  Parse.initialize(APP_ID, undefined, MASTER_KEY);
  Parse.serverURL = SERVER_URL;

  const app = express();
  app.use('/parse', parseServer.app);

  // Stand-in for the lines API: one object per LineNoInfo row, keyed as the app's LineInfo reads it.
  // LineNoInfo has no column for path_type, so it is left out. While the class doesn't exist yet,
  // parse-server answers the query with no rows, so this returns [].
  app.get('/request/publicget/lineInfoDriver', async (req, res) => {
    try {
      const rows = await new Parse.Query('LineNoInfo').limit(1000).find({ useMasterKey: true });
      res.json(rows.map((o) => ({
        id: o.id,
        name_th: o.get('lineNo'),
        name_en: o.get('lineNoEN'),
        direction_type: o.get('travelType'),
        bus_type: o.get('busType'),
        detail: o.get('lineDetail'),
      })));
    } catch (e) {
      res.status(500).json({ error: String(e.message || e) });
    }
  });

  app.listen(1337, '127.0.0.1', () => console.log('stub server on http://127.0.0.1:1337 (parse at /parse)'));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
