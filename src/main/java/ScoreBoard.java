import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Tabela de recordes de jogos, guardada em um RecordStore.
 * Cada tabela guarda até dez pontuações.
 */
public final class ScoreBoard {
    /**
     * Record 1 holds the table count as one byte. Table i lives in record i + 2 as its name
     * followed by ten "|name|score" pairs, from slot 9 down to slot 0. Slot 0 holds the lowest
     * score.
     */
    private MIDlet midlet;
    private RecordStore recordStore;
    private String storeName;
    private byte[] buffer;
    private String[] tableNames;
    private String[][] playerNames; //- um nome de jogador para cada pontuação
    private int[][] scores;

    /**
     * load runs before any initTable call, so stored tables make initTable return early and the
     * names passed to it are ignored.
     */
    public ScoreBoard(MIDlet midlet) {
        this.midlet = midlet; 
        load();
    }
    
    /**
     * Inicializa o "tabelão", caso não tenha sido feito antes.
     * @param names Uma lista de nomes das tabelas a serem incluídas no tabelão
     * @param first Valor do 1o lugar
     * @param last Valor do último lugar
     */

    public final void initTable(String[] names, int first, int last ) {   
        if (this.tableNames != null) return; //- Termina aqui se já tiver sido inicializada.
        int startScore, endScore; //estes valores inicializam os scores
        // The bounds are swapped so that slot 9 always gets the larger value.
        if (first <= last) {
                startScore = first;
                endScore = last;
        } else {
                startScore = last;
                endScore = first;
        }
        this.tableNames = names;
        playerNames = new String[this.tableNames.length][10];
        scores = new int[this.tableNames.length][10];

        try { //- descarta o que uma gravação interrompida deixou
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {}
        try {
            recordStore = null;
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {}

        if (recordStore == null) return; 

        try {
            byte[] countBuffer = new byte[1];
            // The count is one signed byte, so this layout holds up to 127 tables.
            countBuffer[0] = (byte) this.tableNames.length;
            recordStore.addRecord(countBuffer, 0, 1); //- contém o número de tabelas.
        } catch (RecordStoreException e) { this.tableNames = null; } 

        for (int i = 0; i < names.length; i++) {
            String record = names[i];
            for (int j = 9; j >= 0; j--) {
                // Scores are seeded only when both bounds are non-negative. Otherwise every slot
                // keeps score 0 and an empty name.
                if (first >= 0 && last >= 0) {  //- inicializa scores
                    // Example: first 1000 and last 100 give slot 0 = 100, slot 4 = 100 + 900*4/9 =
                    // 500 and slot 9 = 1000.
                    scores[i][j] = startScore + ((endScore - startScore) * j / 9);
                    record += "|---|" + scores[i][j];
                } else {
                    record += "||"; //- Mantém vazio
                }
            }
                        //- Grava...
            try {
                byte[] recordBuffer = record.getBytes("UTF-8");
		recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            } catch (Exception e) { this.tableNames = null; } //- não gravou: a tabela não conta como inicializada
        }
        try {
            if (recordStore == null) return;
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }
    
    /**
     * Insere um recorde na lista.
     * @param index Índice
     * @param name Nome do jogador
     * @param newScore Novo recorde
     * @return Posição
     */

    public final byte addEntry(int index, String name, int newScore) {
        if (tableNames == null || index >= tableNames .length) return -1;
        // Slot 0 holds the lowest score, so a new score must beat it strictly. A tie with the
        // lowest is rejected.
        if (scores[index][0] >= newScore) return -1; //- não entra na lista dos dez
        byte i;
        // The loop stops at the first slot whose score is not lower, so a new score lands below an
        // equal existing one. The old slot 0 entry is dropped.
        for ( i = 1; i < 10 && scores[index][i] < newScore; i++) { //- desloca as pontuações menores que a nova
            playerNames[index][i - 1] = playerNames[index][i];
            scores[index][i - 1] = scores[index][i];
        }
        i--; //- posição do novo recorde
        playerNames[index][i] = name;
        scores[index][i] = newScore;
        // The returned rt + 1 equals 9 - i. It is 0 for a new top score (i = 9) and 9 for the
        // bottom slot.
        byte rt = (byte) (10 - i - 2);
        String record = tableNames[index];
        for (int j = 9; j >= 0; j--) {
            if (playerNames[index][j] == null) {
                record += "||" + scores[index][j];
            } else {
                record += "|" + playerNames[index][j] + "|" + scores[index][j];
            }
        }
        try { //- Grava a tabela atualizada
            byte[] recordBytes = record.getBytes("UTF-8");
            recordStore = null;
            recordStore = RecordStore.openRecordStore(storeName, true);
            // Record ids start at 1 and record 1 is the count, hence index + 2.
            recordStore.setRecord(index + 2, recordBytes, 0, recordBytes.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreException rse) {}
            return -1; //- não gravou
        }
        return ((byte) (rt + 1));
    }
    
    /**
     * Pega o nome da tabela na posição indicada.
     * @param index Índice da tabela
     * @return Nome da tabela
     */    

    public final String getTitle(int index) {
        if (tableNames == null || index < 0 || index >= tableNames.length) return null;
        return tableNames[index];
    } 
    
    /**
     * Retorna uma lista de pontuações.
     * Retorna um vetor de strings onde as posições pares contém as pontuações
     * e as ímpares os nomes dos jogadores
     * @param index Escolhe a fila com os recordes/nomes
     * @return Vetor com as pontuações
     */ 
    
    public final String[] getRow(int index) {
        if (tableNames == null || index < 0 || index >= tableNames.length) return null;
        // Slot i goes to row[2i] as the score and row[2i+1] as the name, so row[0] is the lowest
        // score. A score of 0 or less leaves its cell null.
        String[] row = new String[20];
        for (int i = 9; i >= 0; i--) {
            if (scores[index][i] > 0) {
                row[i << 1] = new StringBuffer(String.valueOf(scores[index][i])).toString();
            }
            row[(i << 1) + 1] = playerNames[index][i];
        }
        return row;
    }
        
    /**
     * Retorna o número de entradas, indicando as posições a serem usadas
     * @return Número de entradas
     */    

    public final int getCount() {
        if (tableNames == null) return 0;
        return tableNames.length;
    }
    
    /**
     * Informa se uma pontuação é idônea para a tabela.
     * @param index Índice do recorde
     * @param newScore Nova pontuação
     * @return Informação, <code>true</code> se newscore é maior que o valor mínimo
     */

    public final boolean isNewRecord(int index, int newScore) {
        if (tableNames == null || index >= tableNames.length) return false;
        if (scores[index][0] >= newScore) return false; //- menor ou igual ao mínimo não entra
        return true;
    }
    
    /**
     * Carrega as tabelas do RecordStore.
     */
    
    private void load() {    
        String text = null;
        //- O nome do armazenamento é limitado a 8 caracteres.
        try {
          this.storeName = "!" + midlet.getAppProperty("MIDlet-Name");
        } catch (Exception e) {}
        // Example: a 10-character name keeps its first 7 characters plus "~", 8 in all.
        if (storeName.length() > 8) storeName = storeName.substring(0, 7) + "~";
        try {
            this.recordStore = null;
            this.recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {}
        if (recordStore == null) return;
        
        try {
            buffer = null;
            // On an empty store record 1 does not exist. Then buffer and tableNames stay null, and
            // initTable writes a fresh store.
            buffer = recordStore.getRecord(1);
        } catch (RecordStoreException e) {}
        if (buffer != null) {
            byte tableCount = buffer[0];
            tableNames = new String[tableCount];
            playerNames = new String[tableCount][10];
            scores = new int[tableCount][10];
            buffer = null;
            for (int i = tableCount - 1; i >= 0; i--) {
                try {
                    buffer = recordStore.getRecord(i + 2);
                    text = new String(buffer, "UTF-8");
                } catch (Exception e) { tableNames = null; break; } //- tabela faltando: initTable grava tudo de novo
                buffer = null;
                int start = 0;
                int end = text.indexOf("|");
                tableNames[i] = text.substring(start, end);
                for (int j = 9; j >= 0; j--) {
                    start = end + 1;
                    end = text.indexOf("|", start);
                    // An empty name field leaves the name null. An empty or non-numeric score
                    // leaves 0.
                    if (start < end) playerNames[i][j] = text.substring(start, end);
                    start = end + 1;
                    end = text.indexOf("|", start);
                    // The last score has no trailing bar, so it runs to the end of the text.
                    if (end == -1) end = text.length();
                    if (start < end) {
                        try {
                            scores[i][j] = Integer.parseInt(text.substring(start, end));
                        } catch (NumberFormatException nfe) {}
                    }
                }
            }
            
            try {
                buffer = new byte[1];
                // Before this, the store holds the count record plus one record per table. The
                // extra record makes this test fail on later loads, so it is added only once.
                if (recordStore.getNumRecords() == tableCount + 1) recordStore.addRecord(buffer, 0, buffer.length); //- só na primeira carga
            } catch (RecordStoreException rse) {}
        }
        try {
            if (recordStore == null) return;
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }
}
