{"verCode":"2","cityVersion":"1","url":"http://media-server.example/asset/QuickVod.apk","state":1,"content":"Faster login. ","verName":"1.1"}
