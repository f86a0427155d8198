// Starts the stand-in servers in one process: parse-server (the app's backend, with cloud.js) on
// 127.0.0.1:1337/parse and the PubNub stand-in (pubnub.js) on 127.0.0.1:1338. Started by run.sh.
const { ParseServer, FileSystemAdapter } = require('parse-server');
const pubnub = require('./pubnub');

pubnub.server.listen(1338, '127.0.0.1');
ParseServer.startApp({
  appId: 'Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg',
  masterKey: 'stub-master-key',
  databaseURI: process.env.DATABASE_URI,
  serverURL: 'http://127.0.0.1:1337/parse',
  publicServerURL: 'http://127.0.0.1:1337/parse', // file URLs in cloud-function results (else "undefined/files/...")
  mountPath: '/parse',
  host: '127.0.0.1',
  port: 1337,
  cloud: __dirname + '/cloud.js',
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  filesAdapter: new FileSystemAdapter(), // files under <working dir>/files (run.sh: .data/files)
  fileUpload: { enableForPublic: true },
}).catch(e => { console.error(e); process.exit(1); });
process.on('SIGTERM', () => process.exit(0)); // run.sh stop; open long polls would otherwise keep the process alive
