-- 本地库初始化脚本（DBHelper.onCreate 按分号逐条执行）
CREATE TABLE IF NOT EXISTS AS_MESSAGE (
	warning_id INTEGER,
	plate_number VARCHAR(20),
	type VARCHAR(10),
	title VARCHAR(20),
	content VARCHAR(100),
	collect_time DATE,
	receiver_time DATE,
	create_time DATE,
	is_read VARCHAR(1),
	CONSTRAINT PK_AS_WARNING PRIMARY KEY (warning_id)
);
