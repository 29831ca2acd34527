/*
 * Stand-in for the exchange's native gateway library "mtesrl.dll", which can't be had here, nor
 * the exchange behind it. It exports the calls that p.moex_gate.natives.MOEXGateway binds through
 * JNA and serves them from a plain tables file named by the environment variable MTESRL_DATA:
 *
 *   table NAME FLAGS                      FLAGS as mice.metadata.Table: 1 updateable, 2 clear on update
 *   field NAME SIZE TYPE DECIMALS FLAGS   an output column of the table above: TYPE as Column.ft*, FLAGS bit 1 = key
 *   row V1|V2|...                         a row of the table above, one value per field in order
 *   trans NAME                            a transaction that MTEExecTrans runs, with no input fields
 *
 * Built as libmtesrl.dll.so, the file name JNA looks for on Linux for "mtesrl.dll". Every block
 * handed back starts with a 4-byte little-endian length of what follows; the buffers belong to
 * the library and stay valid until the next call of the same kind.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TABLES 16
#define MAX_TRANS 16
#define MAX_FIELDS 32
#define MAX_ROWS 256
#define MAX_RECORD 1024
#define NAME_SIZE 64

#define MTE_OK 0
#define MTE_NOTCONNECTED -1
#define MTE_DATAFILE -2
#define MTE_NOTABLE -3
#define MTE_BADDESCRIPTOR -4
#define MTE_TRANSREJECTED -8

struct field {
	char name[NAME_SIZE];
	int size, type, decimals, flags;
};

struct table {
	char name[NAME_SIZE];
	int flags, nfields, nrows, nsent, opened, added;
	struct field fields[MAX_FIELDS];
	char rows[MAX_ROWS][MAX_RECORD];
	char sent[MAX_ROWS][MAX_RECORD];
};

static struct table tables[MAX_TABLES];
static int ntables;
static char transactions[MAX_TRANS][NAME_SIZE];
static int ntransactions;
static int connected;
static char data_file[4096];
static char boards[4096];

struct block {
	unsigned char *data;
	int len, cap;
};

static struct block structure_block, open_block, refresh_block, info_block;

static void put_bytes(struct block *b, const void *p, int n)
{
	if (b->len + n > b->cap) {
		b->cap = (b->len + n) * 2 + 64;
		b->data = realloc(b->data, b->cap);
	}
	memcpy(b->data + b->len, p, n);
	b->len += n;
}

static void put_int(struct block *b, int v)
{
	unsigned char le[4];
	for (int i = 0; i < 4; i++)
		le[i] = (unsigned char) ((unsigned int) v >> (i * 8));
	put_bytes(b, le, 4);
}

static void set_int(struct block *b, int at, int v)
{
	for (int i = 0; i < 4; i++)
		b->data[at + i] = (unsigned char) ((unsigned int) v >> (i * 8));
}

static void put_str(struct block *b, const char *s)
{
	put_int(b, (int) strlen(s));
	put_bytes(b, s, (int) strlen(s));
}

/* a one-entry language list, as DataHandler.readLanguageStr reads it */
static void put_lang(struct block *b, const char *s)
{
	char text[NAME_SIZE + 8];
	snprintf(text, sizeof text, "EN:%s", s);
	put_int(b, 1);
	put_str(b, text);
}

/* starts a block with room for its length, filled in by end_block */
static void begin_block(struct block *b)
{
	b->len = 0;
	put_int(b, 0);
}

static unsigned char *end_block(struct block *b)
{
	int n = b->len - 4;
	/* room behind the block for readers that look past an empty one */
	put_int(b, 0);
	put_int(b, 0);
	b->len -= 8;
	set_int(b, 0, n);
	return b->data;
}

static int record_size(const struct table *t)
{
	int n = 0;
	for (int i = 0; i < t->nfields; i++)
		n += t->fields[i].size;
	return n;
}

/* one value padded to its field: char fields with spaces on the right, others with '0' on the left */
static void pad_value(char *out, const struct field *f, const char *value)
{
	int n = (int) strlen(value);
	if (n > f->size)
		n = f->size;
	if (f->type == 0) {
		memset(out, ' ', f->size);
		memcpy(out, value, n);
	} else {
		memset(out, '0', f->size);
		memcpy(out + f->size - n, value, n);
	}
}

static void parse_row(struct table *t, char *values)
{
	char *record;
	int offset = 0;
	if (t->nrows >= MAX_ROWS || record_size(t) > MAX_RECORD)
		return;
	record = t->rows[t->nrows++];
	memset(record, 0, MAX_RECORD);
	for (int i = 0; i < t->nfields; i++) {
		char *end = values ? strchr(values, '|') : NULL;
		if (end)
			*end = 0;
		pad_value(record + offset, &t->fields[i], values ? values : "");
		offset += t->fields[i].size;
		values = end ? end + 1 : NULL;
	}
}

/* reads the tables file into tables[]; the sent state of tables kept by name survives a re-read */
static int load_tables(char *message, size_t message_size)
{
	static struct table previous[MAX_TABLES];
	char trans[MAX_TRANS][NAME_SIZE];
	int nprevious = ntables, ntrans = 0;
	char line[8192];
	const char *bad = NULL;
	struct table *t = NULL;
	FILE *in = fopen(data_file, "r");
	if (!in) {
		snprintf(message, message_size, "cannot read tables file '%s'", data_file);
		return MTE_DATAFILE;
	}
	memcpy(previous, tables, sizeof tables);
	memset(tables, 0, sizeof tables);
	ntables = 0;
	while (!bad && fgets(line, sizeof line, in)) {
		char name[NAME_SIZE];
		line[strcspn(line, "\r\n")] = 0;
		if (strncmp(line, "table ", 6) == 0 && ntables < MAX_TABLES) {
			t = &tables[ntables++];
			if (sscanf(line + 6, "%63s %d", t->name, &t->flags) != 2)
				bad = "table";
		} else if (strncmp(line, "field ", 6) == 0 && t && t->nfields < MAX_FIELDS) {
			struct field *f = &t->fields[t->nfields++];
			if (sscanf(line + 6, "%63s %d %d %d %d", name, &f->size, &f->type, &f->decimals, &f->flags) != 5)
				bad = "field";
			strcpy(f->name, name);
		} else if (strncmp(line, "row ", 4) == 0 && t) {
			parse_row(t, line + 4);
		} else if (strncmp(line, "trans ", 6) == 0 && ntrans < MAX_TRANS) {
			if (sscanf(line + 6, "%63s", trans[ntrans++]) != 1)
				bad = "trans";
		}
	}
	fclose(in);
	if (bad) {
		/* a half-written file leaves the tables as they were */
		snprintf(message, message_size, "bad %s line '%s'", bad, line);
		memcpy(tables, previous, sizeof tables);
		ntables = nprevious;
		return MTE_DATAFILE;
	}
	memcpy(transactions, trans, sizeof trans);
	ntransactions = ntrans;
	for (int i = 0; i < ntables; i++)
		for (int j = 0; j < nprevious; j++)
			if (strcmp(tables[i].name, previous[j].name) == 0) {
				tables[i].opened = previous[j].opened;
				tables[i].added = previous[j].added;
				tables[i].nsent = previous[j].nsent;
				memcpy(tables[i].sent, previous[j].sent, sizeof tables[i].sent);
			}
	snprintf(message, message_size, "connected, %d tables read from '%s'", ntables, data_file);
	return MTE_OK;
}

static int same_key(const struct table *t, const char *a, const char *b)
{
	int offset = 0;
	for (int i = 0; i < t->nfields; i++) {
		if ((t->fields[i].flags & 1) && memcmp(a + offset, b + offset, t->fields[i].size) != 0)
			return 0;
		offset += t->fields[i].size;
	}
	return 1;
}

/* a row as mice.data.Row.readData reads it: cell count 0 (every cell), data length, values */
static void put_row(struct block *b, const struct table *t, const char *record)
{
	unsigned char all_cells = 0;
	put_bytes(b, &all_cells, 1);
	put_int(b, record_size(t));
	put_bytes(b, record, record_size(t));
}

/* writes the rows not sent yet or changed since, and records them as sent; returns their count */
static int put_changed_rows(struct block *b, struct table *t)
{
	int count = 0;
	for (int r = 0; r < t->nrows; r++) {
		int s = 0;
		while (s < t->nsent && !same_key(t, t->sent[s], t->rows[r]))
			s++;
		if (s < t->nsent && memcmp(t->sent[s], t->rows[r], record_size(t)) == 0)
			continue;
		if (s == t->nsent) {
			if (t->nsent == MAX_ROWS)
				continue;
			t->nsent++;
		}
		memcpy(t->sent[s], t->rows[r], MAX_RECORD);
		put_row(b, t, t->rows[r]);
		count++;
	}
	return count;
}

/* [descriptor][row count][rows] of the rows not sent yet or changed since; returns their count */
static int put_table_rows(struct block *b, int d)
{
	int at, count;
	put_int(b, d);
	at = b->len;
	put_int(b, 0);
	count = put_changed_rows(b, &tables[d]);
	set_int(b, at, count);
	return count;
}

static int valid(int nConnectId)
{
	return connected && nConnectId == 0;
}

int MTEConnect(char *pConnectStr, char *pErrMsg)
{
	const char *file = getenv("MTESRL_DATA");
	int ret;
	if (!file) {
		strcpy(pErrMsg, "the environment variable MTESRL_DATA names no tables file");
		return MTE_DATAFILE;
	}
	snprintf(data_file, sizeof data_file, "%s", file);
	ntables = 0;
	ret = load_tables(pErrMsg, 2048);
	connected = ret == MTE_OK;
	return ret;
}

int MTEDisconnect(int nConnectId)
{
	if (!valid(nConnectId))
		return MTE_NOTCONNECTED;
	connected = 0;
	return MTE_OK;
}

int MTEConnectionStatus(int nConnectId)
{
	return valid(nConnectId) ? MTE_OK : MTE_NOTCONNECTED;
}

int MTESelectBoards(int nConnectId, char *pListBoards, char *pErrMsg)
{
	if (!valid(nConnectId)) {
		strcpy(pErrMsg, "not connected");
		return MTE_NOTCONNECTED;
	}
	snprintf(boards, sizeof boards, "%s", pListBoards ? pListBoards : "");
	snprintf(pErrMsg, 2048, "boards selected: %s", boards);
	return MTE_OK;
}

int MTEGetServInfo(int nConnectId, unsigned char **pServInfo, unsigned int *nInfoLen)
{
	char text[8192];
	int n;
	if (!valid(nConnectId))
		n = snprintf(text, sizeof text, "not connected");
	else
		n = snprintf(text, sizeof text, "stand-in gateway; tables file %s; %d tables; boards %s", data_file,
				ntables, boards);
	info_block.len = 0;
	put_bytes(&info_block, text, n + 1);
	*pServInfo = info_block.data;
	*nInfoLen = (unsigned int) n;
	return valid(nConnectId) ? MTE_OK : MTE_NOTCONNECTED;
}

char *MTEGetVersion(void)
{
	return "mtesrl stand-in 1.0";
}

char *MTEErrorMsgEx(int dwErrorCode, char *pszLanguage)
{
	switch (dwErrorCode) {
	case MTE_OK:
		return "no error";
	case MTE_NOTCONNECTED:
		return "not connected";
	case MTE_DATAFILE:
		return "tables file missing or unreadable";
	case MTE_NOTABLE:
		return "no such table";
	case MTE_BADDESCRIPTOR:
		return "no open table with that descriptor";
	case MTE_TRANSREJECTED:
		return "transaction rejected";
	default:
		return "unknown error code";
	}
}

/* the structure as mice.metadata.Structure.readMetaData reads it: no enum types, transactions with no input fields */
int MTEStructureEx(int nConnectId, int dwStructureVer, unsigned char **pVarSize)
{
	struct block *b = &structure_block;
	begin_block(b);
	if (!valid(nConnectId)) {
		*pVarSize = end_block(b);
		return MTE_NOTCONNECTED;
	}
	put_str(b, "MTESRL");
	put_lang(b, "Stand-in gateway");
	put_lang(b, "Stand-in gateway");
	put_int(b, 0);
	put_int(b, ntables);
	for (int i = 0; i < ntables; i++) {
		struct table *t = &tables[i];
		put_str(b, t->name);
		put_lang(b, t->name);
		put_lang(b, t->name);
		put_int(b, i);
		put_int(b, t->flags);
		put_int(b, 0);
		put_int(b, t->nfields);
		for (int j = 0; j < t->nfields; j++) {
			struct field *f = &t->fields[j];
			put_str(b, f->name);
			put_lang(b, f->name);
			put_lang(b, f->name);
			put_int(b, f->size);
			put_int(b, f->type);
			put_int(b, f->decimals);
			put_int(b, f->flags);
			put_int(b, 0);
		}
	}
	put_int(b, ntransactions);
	for (int i = 0; i < ntransactions; i++) {
		put_str(b, transactions[i]);
		put_lang(b, transactions[i]);
		put_lang(b, transactions[i]);
		put_int(b, i);
		put_int(b, 0);
	}
	*pVarSize = end_block(b);
	return MTE_OK;
}

static int find_table(const char *name)
{
	for (int i = 0; i < ntables; i++)
		if (strcmp(tables[i].name, name) == 0)
			return i;
	return -1;
}

/* [length][descriptor][row count][rows]; the descriptor is the table's place in the file */
int MTEOpenTable(int nConnectId, char *szTableName, char *szFieldList, unsigned int nPartitionNo,
		unsigned char **pBuffer)
{
	struct block *b = &open_block;
	int d = valid(nConnectId) ? find_table(szTableName) : -1;
	int code = valid(nConnectId) ? MTE_NOTABLE : MTE_NOTCONNECTED;
	begin_block(b);
	if (d < 0) {
		char message[256];
		snprintf(message, sizeof message, "%s: %s", MTEErrorMsgEx(code, NULL), szTableName);
		put_int(b, code);
		put_bytes(b, message, (int) strlen(message));
		*pBuffer = end_block(b);
		return code;
	}
	tables[d].opened = 1;
	tables[d].nsent = 0;
	put_table_rows(b, d);
	*pBuffer = end_block(b);
	return d;
}

static int open_descriptor(int nConnectId, int nTableId)
{
	if (!valid(nConnectId))
		return MTE_NOTCONNECTED;
	if (nTableId < 0 || nTableId >= ntables || !tables[nTableId].opened)
		return MTE_BADDESCRIPTOR;
	return MTE_OK;
}

int MTEAddTable(int nConnectId, int nTableId, unsigned int nPartitionNo)
{
	int ret = open_descriptor(nConnectId, nTableId);
	if (ret == MTE_OK)
		tables[nTableId].added = 1;
	return ret;
}

int MTECloseTable(int nConnectId, int nTableId)
{
	int ret = open_descriptor(nConnectId, nTableId);
	if (ret == MTE_OK) {
		tables[nTableId].opened = 0;
		tables[nTableId].added = 0;
	}
	return ret;
}

/* re-reads the file; [length][table count]([descriptor][row count][rows])... for the added tables that changed */
int MTERefresh(int nConnectId, unsigned char **pBuffer)
{
	struct block *b = &refresh_block;
	char message[2048];
	int ret, count = 0;
	begin_block(b);
	put_int(b, 0);
	if (!valid(nConnectId)) {
		*pBuffer = end_block(b);
		return MTE_NOTCONNECTED;
	}
	ret = load_tables(message, sizeof message);
	if (ret != MTE_OK) {
		*pBuffer = end_block(b);
		return ret;
	}
	for (int i = 0; i < ntables; i++) {
		int at = b->len;
		if (!tables[i].added)
			continue;
		tables[i].added = 0;
		if (put_table_rows(b, i) == 0)
			b->len = at;
		else
			count++;
	}
	set_int(b, 4, count);
	*pBuffer = end_block(b);
	return MTE_OK;
}

/* a transaction declared in the tables file runs; any other is rejected */
int MTEExecTrans(int nConnectId, char *pTransName, char *pTransProp, char *pResultMsg)
{
	if (!valid(nConnectId))
		return MTE_NOTCONNECTED;
	for (int i = 0; i < ntransactions; i++)
		if (strcmp(transactions[i], pTransName) == 0) {
			snprintf(pResultMsg, 2048, "transaction %s done with %s", pTransName, pTransProp);
			return MTE_OK;
		}
	snprintf(pResultMsg, 2048, "no transaction %s in the structure", pTransName);
	return MTE_TRANSREJECTED;
}
