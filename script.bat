java -cp target/kvstore.jar velnoTix.KVServer <port>
