var banner = "v1.2";
